/*
 * Constants whose names JsonMapper.parseSetting stores as the code of a parsed setting.
 */
package hu.melrevel.eta.util;

public enum ChoiceType {
    FAFAJ, VALASZTEK_SARANG, VALASZTEK_EGYEDI, VALASZTEK_MAGLYA, VALASZTEK_APRITEK, FAFAJ_EGYEDI, FAFAJ_CSOPORTOS, FAFAJ_SARANG, FAFAJ_APRITEK
}
