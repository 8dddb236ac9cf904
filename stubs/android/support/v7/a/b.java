package android.support.v7.a;

/**
 * Stand-in for the support library's attribute ids: p is its own alpha attribute.
 */
public final class b{
public static final int p=2130772026;
public b(){
super();
}
}
