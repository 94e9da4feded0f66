/*
 * Plain data holder for one scheduled notification: a number, title and message text, priority and
 * sound flag, start and stop values, alarm type, function and interval, a calendar time split into
 * year through second, and a flag for starting the app. Values come in through the full
 * constructor or the setters and go out through the getters; nothing is validated or converted, so
 * callers must agree on units and ranges.
 */
package de.talbetec.meineapotheke;

public class TNotification {

    /**
     * Codes 0 to 3 for the alarm function; nothing in this class ties them to the AlarmFunction
     * field or checks that field against them.
     */
    public static final int AF_SET = 0;
    public static final int AF_SET_EXACT = 1;
    public static final int AF_SET_REPEATING = 2;
    public static final int AF_SET_INEXACT_REPEATING = 3;

    /**
     * Codes 0 and 1 for the alarm type, likewise unchecked against AlarmType.
     */
    public static final int AT_RTC = 0;
    public static final int AT_RTC_WAKEUP = 1;


    /**
     * Leaves every int field at 0 and both text fields null until setters fill them.
     */
    public TNotification() {
    }

    /**
     * Copies each argument into the field of the same name without checks, so a month of 13 or a
     * negative interval is stored as given.
     */
    public TNotification(int _Nr, String _TitleText, String _MessageText, int _Priority, int _PlaySound,
                         int _StartAfter, int _StopAfter, int _AlarmType, int _AlarmFunction, int _Interval,
                         int _AlarmYear, int _AlarmMonth, int _AlarmDay, int _AlarmHour, int _AlarmMinute,
                         int _AlarmSecond, int _StartPtApp) {
        Nr = _Nr;
        TitleText = _TitleText;
        MessageText = _MessageText;
        Priority = _Priority;
        PlaySound = _PlaySound;
        StartAfter = _StartAfter;
        StopAfter = _StopAfter;
        AlarmType = _AlarmType;
        AlarmFunction = _AlarmFunction;
        Interval = _Interval;
        AlarmYear = _AlarmYear;
        AlarmMonth = _AlarmMonth;
        AlarmDay = _AlarmDay;
        AlarmHour = _AlarmHour;
        AlarmMinute = _AlarmMinute;
        AlarmSecond = _AlarmSecond;
        StartPtApp = _StartPtApp;
    }

    /**
     * Each getter and setter pair reads or writes one field directly, with no side effects.
     */
    public int get_Nr() {
        return Nr;
    }
    public void set_Nr(int _Nr) {
        Nr = _Nr;
    }
    public String get_TitleText() {
        return TitleText;
    }
    public void set_TitleText(String _TitleText) {
        TitleText = _TitleText;
    }
    public String get_MessageText() {
        return MessageText;
    }
    public void set_MessageText(String _MessageText) {
        MessageText = _MessageText;
    }
    public int get_Priority() {
        return Priority;
    }
    public void set_Priority(int _Priority) {
        Priority = _Priority;
    }
    public int get_PlaySound() {
        return PlaySound;
    }
    public void set_PlaySound(int _PlaySound) {
        PlaySound = _PlaySound;
    }
    public int get_StartAfter() {
        return StartAfter;
    }
    public void set_StartAfter(int _StartAfter) {
        StartAfter = _StartAfter;
    }
    public int get_StopAfter() {
        return StopAfter;
    }
    public void set_StopAfter(int _StopAfter) {
        StopAfter = _StopAfter;
    }
    public int get_AlarmType() {
        return AlarmType;
    }
    public void set_AlarmType(int _AlarmType) {
        AlarmType = _AlarmType;
    }
    public int get_AlarmFunction() {
        return AlarmFunction;
    }
    public void set_AlarmFunction(int _AlarmFunction) {
        AlarmFunction = _AlarmFunction;
    }
    public int get_Interval() {
        return Interval;
    }
    public void set_Interval(int _Interval) {
        Interval = _Interval;
    }
    public int get_AlarmYear() {
        return AlarmYear;
    }
    public void set_AlarmYear(int _AlarmYear) {
        AlarmYear = _AlarmYear;
    }
    public int get_AlarmMonth() {
        return AlarmMonth;
    }
    public void set_AlarmMonth(int _AlarmMonth) {
        AlarmMonth = _AlarmMonth;
    }
    public int get_AlarmDay() {
        return AlarmDay;
    }
    public void set_AlarmDay(int _AlarmDay) {
        AlarmDay = _AlarmDay;
    }
    public int get_AlarmHour() {
        return AlarmHour;
    }
    public void set_AlarmHour(int _AlarmHour) {
        AlarmHour = _AlarmHour;
    }
    public int get_AlarmMinute() {
        return AlarmMinute;
    }
    public void set_AlarmMinute(int _AlarmMinute) {
        AlarmMinute = _AlarmMinute;
    }
    public int get_AlarmSecond() {
        return AlarmSecond;
    }
    public void set_AlarmSecond(int _AlarmSecond) {
        AlarmSecond = _AlarmSecond;
    }
    public int get_StartPtApp() {
        return StartPtApp;
    }
    public void set_StartPtApp(int _StartPtApp) {
        StartPtApp = _StartPtApp;
    }


    /**
     * Fields are package-private, so classes in this package can read and write them without going
     * through the accessors.
     */
    int Nr;
    String TitleText;
    String MessageText;
    int Priority;
    int PlaySound;
    int StartAfter;
    int StopAfter;
    int AlarmType;
    int AlarmFunction;
    int Interval;
    /**
     * Date and time are kept as six separate ints rather than one timestamp; whether months count
     * from 0 or 1 is left to the callers.
     */
    int AlarmYear;
    int AlarmMonth;
    int AlarmDay;
    int AlarmHour;
    int AlarmMinute;
    int AlarmSecond;
    int StartPtApp;

}
