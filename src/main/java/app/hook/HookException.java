/*
 * Checked exception type that has no fields or message of its own.
 */
package app.hook;

public final class HookException extends Exception
{
}
