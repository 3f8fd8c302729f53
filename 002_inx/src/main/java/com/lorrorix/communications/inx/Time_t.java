/*
 * Holds one int time value that can be set, read back, or widened to long.
 */
package com.lorrorix.communications.inx;

public class Time_t {
    
    
    public Time_t() { value_ = 0; }

    public Time_t(int t) { value_ = t; }
    
    
    public void fromInt(int v) { value_ = v; }
    
    public int toInt() { return value_; }
    
    /**
     * Widening keeps the sign, so an int of -1 returns the long -1, not 4294967295.
     */
    public long toLong() { return value_; }
    
    
    int value_;
    
    
}
