/*
 * Holds four integer resource IDs as constants; the class has no logic.
 */
package android.support.v7.d;

public final class c{
public static final int a=2131165269;
public static final int b=2131165271;
public static final int c=2131165278;
public static final int d=2131165279;
public c(){
super();
}
}
