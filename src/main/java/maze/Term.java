/*
 * A term's text and its count of occurrences, starting at 1.
 */
package maze;

public class Term
{
  public String text; 
  public int frequency;

  public Term(String name)
  {
    this.text = name;
    this.frequency = 1;
  }
}
