/*
 * Accepts a size and a timber type but keeps neither value.
 */
package app.geometry;

public class Dimension
{
    public Dimension(Double dimensionSize, int timberType)
    {
    }
}
