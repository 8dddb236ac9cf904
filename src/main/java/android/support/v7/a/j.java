/*
 * Holds two integer resource IDs as constants; the class has no logic.
 */
package android.support.v7.a;

public final class j{
public static final int a=2131296527;
public static final int b=2131296532;
public j(){
super();
}
}
