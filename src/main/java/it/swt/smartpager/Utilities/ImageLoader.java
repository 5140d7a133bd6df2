package it.swt.smartpager.Utilities;

/**
 * Type of the imageLoader field of RowAlarmAdapter and RowParameterAdapter. Nothing sets or calls
 * it, so it has no members.
 */
public class ImageLoader {
}
