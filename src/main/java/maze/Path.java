/*
 * Turns a distance along a spiral, whose radius grows evenly from r1 to r2 over turns, into a
 * point, its stroke edge points and its angle.
 */
package maze;

public class Path
{
  float r1,r2,turns;
  float dir; 
  float strokeWidth;

  public Path(float r1, float r2, float turns, float dir, float strokeWidth)
  {
    this.r1 = r1;
    this.r2 = r2;
    this.turns = turns;
    this.dir = dir;
    this.strokeWidth = strokeWidth; 
  }

  public void pos2values(float pos, Values values)
  {
    float thetaLength = 2*(float) Math.PI*turns;
    float k = (r2-r1)/thetaLength;
    // Solves pos = r1*t + k*t*t/2, the arc length taking only the radius into account, for r.
    float r = (float) Math.sqrt(r1*r1 + 2.0f*k*pos);
    float t = (r-r1)/k;

    float x = dir*(float) Math.sin(dir*t);
    float y = -dir*(float) Math.cos(dir*t);

    values.x = x*r;
    values.y = y*r;
    values.x1 = x*(r-strokeWidth*.5f);
    values.y1 = y*(r-strokeWidth*.5f);
    values.x2 = x*(r+strokeWidth*.5f);
    values.y2 = y*(r+strokeWidth*.5f);
    values.az = dir*t;
  }
}
