/*
 * Package-private class with no members or behaviour.
 */
package hu.melrevel.map.tiles;

class EmptyHelper {
}
