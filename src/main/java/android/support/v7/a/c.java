/*
 * Holds two integer resource IDs as constants; the class has no logic.
 */
package android.support.v7.a;

public final class c{
public static final int a=2131361792;
public static final int b=2131361796;
public c(){
super();
}
}
