package app.lookup;

/**
 * Something that can be opened; it declares no members.
 */
public interface Openable {
}
