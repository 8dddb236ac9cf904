/*
 * Holds two integer resource IDs as constants; the class has no logic.
 */
package android.support.v7.d;

public final class b{
public static final int a=2130837820;
public static final int b=2130837821;
public b(){
super();
}
}
