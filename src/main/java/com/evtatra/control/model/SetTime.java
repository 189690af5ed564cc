/*
 * Wraps a Calendar that starts at the current moment and records today's date, so a time of day
 * can be set and read back in milliseconds or seconds. getTimeSecond moves the time forward by
 * whole days until it is no longer before AppConfig's PC clock, which gives the next occurrence of
 * that time.
 */
package com.evtatra.control.model;

import java.util.Calendar;
import java.util.Date;

public class SetTime {

    private Calendar setTime;
    private int mYear, mMonth, mDay;
    private static final long ONE_DAY_MILLISECOND = 24 * 60 * 60 * 1000;

    public SetTime(){
        setTime = Calendar.getInstance();
        mYear = setTime.get(Calendar.YEAR);
        mMonth = setTime.get(Calendar.MONTH);
        mDay = setTime.get(Calendar.DAY_OF_MONTH);
    }

    public void setHour(int hours){
        setTime.set(Calendar.HOUR_OF_DAY, hours);
    }

    public void setMinute(int minute){
        setTime.set(Calendar.MINUTE, minute);
    }

    public void setSecond(int second){
        setTime.set(Calendar.SECOND, second);
    }

    public void setMillisSecond(int millisSecond){
        setTime.set(Calendar.MILLISECOND, millisSecond);
    }

    public long getTimeMillis(){
        return setTime.getTimeInMillis();
    }

    public Date getDate(){
        return setTime.getTime();
    }

    public long getTimeSecond(){
        // Example: the PC clock reads 18:00 and the calendar is set to 08:00 today, so the delta
        // is negative. One day is added, giving 08:00 tomorrow, and the loop stops.
        while(getTimeDelta() < 0){
            setTime(getTimeMillis() + ONE_DAY_MILLISECOND);
        }
        return getTimeMillis() / 1000;
    }

    public long getTimeDelta(){
        return (getTimeMillis() - AppConfig.instance().getPCTime(System.currentTimeMillis()));
    }

    public void setTime(long time){
        setTime.setTimeInMillis(time);
    }


    /**
     * Restores the date captured at construction, which undoes any days that getTimeSecond added.
     */
    public void setTime(int hours, int minute, int second, int millisSecond){
        setTime.set(Calendar.YEAR, mYear);
        setTime.set(Calendar.MONTH, mMonth);
        setTime.set(Calendar.DAY_OF_MONTH, mDay);
        setTime.set(Calendar.HOUR_OF_DAY, hours);
        setTime.set(Calendar.MINUTE, minute);
        setTime.set(Calendar.SECOND, second);
        setTime.set(Calendar.MILLISECOND, millisSecond);
    }
}
