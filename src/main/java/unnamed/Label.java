/*
 * Plain record grouping an integer code, a count and a text label.
 */
package unnamed;

public class Label 
{
	public int code;
	public int count;
	public String label;
	
	public Label(int paramcode, int paramcount, String paramlabel)
	{
		code = paramcode;
		count = paramcount;
		label = paramlabel;
	}
}
