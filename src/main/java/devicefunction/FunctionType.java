/*
 * The ordinals 0, 1 and 2 follow declaration order, so reordering or inserting values changes the
 * number each type is known by.
 */
package devicefunction;

/**
 * Which API a function device is driven with; the Dart side names it by ordinal.
 */
public enum FunctionType {
    FunctionTypeOld,
    FunctionTypeNew,
    FunctionTypeECG
}
