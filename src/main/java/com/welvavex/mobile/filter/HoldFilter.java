package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Holds the last non-zero dilution of precision and applies it to 
 * positions that report a dilution of zero.
 */
public class HoldFilter implements PointFilter 
{
    /**
     * last seen non-zero value for dillution
     */
    private int lastValue;
    
    
    /**
     * default constructor
     */
    public HoldFilter()
    {
        clearState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PositionFix apply(PositionFix position)
    {
        int dillution = position.stop();
        if (dillution == 0)
        {
            // This changes the passed fix in place. Before any non-zero dilution, or after reset,
            // lastValue is 0, so a zero dilution stays zero.
            position.setDilution(lastValue);
        }
        else
        {
            lastValue = dillution;
        }
        return position;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        clearState();
    }
    
    private void clearState()
    {
        lastValue = 0;
    }

}
