/*
 * Production operation kinds with display labels; JsonMapper.parseWoodRecord resolves a record's
 * tipus to one by constant name and handles TERMELESSZTORNO specially.
 */
package hu.melrevel.eta.util;

public enum ProductionOperation {

    TERMELESBEVETELEZES("Bevét term."),
    TERMELESKIADAS("Kiadás ért."),
    TERMELESSZTORNO("Sztornó"),
    TERMELESATMINOSITES("Átminősítés"),
    TERMELESATDOLGOZAS("Átdolgozás"),
    TERMELESATSZALLITAS("Átszállítás");

    String label;

    ProductionOperation(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
    
}
