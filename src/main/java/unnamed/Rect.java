/*
 * Plain holder for a rectangle's four edge coordinates, with no behaviour.
 */
package unnamed;

public class Rect 
{
	public int left;
	public int top;
	public int right;
	public int bottom;
}
