/*
 * Mutable holder for two int values that the constructor assigns.
 */
package app.hook;

public class IntPair
{
	public int first = -1;
	public int second = -1;
	
	public IntPair(int first, int second, int unused)
	{
		this.first = first;
		this.second = second;
	}
}
