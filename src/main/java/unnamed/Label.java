/*
 * Plain record grouping an integer code, a count and a text label.
 */
package unnamed;

public class Label 
{
	public int code;
	public int count;
	public String label;
	
	public Label(int code, int count, String label)
	{
		this.code = code;
		this.count = count;
		this.label = label;
	}
}
