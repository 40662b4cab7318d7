package maze;

// for extracting Values
public class Values
{
  /**
   * Written by Path.pos2values: centre point, inner (x1,y1) and outer (x2,y2) stroke edges, and
   * angle az.
   */
  public float x;
  public float y;
  public float x1,x2;
  public float y1,y2;
  public float az;
}
