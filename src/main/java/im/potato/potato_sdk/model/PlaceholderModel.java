/*
 * Declares an empty final class with no fields or methods.
 */
package im.potato.potato_sdk.model;

public final class PlaceholderModel {
}
