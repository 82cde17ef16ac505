/*
 * The two outcomes a server response reports in its resultCode field.
 */
package hu.melrevel.eta.network;

public enum ResultCode {
    SUCCESS, ERROR
}
