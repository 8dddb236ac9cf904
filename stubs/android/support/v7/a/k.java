package android.support.v7.a;

/**
 * Stand-in for the support library's styleables: at is what a colour state list item is read
 * with (android:color, android:alpha, b.p), aw, av and au the indexes of those three.
 */
public final class k{
public static final int[] at={android.R.attr.color,android.R.attr.alpha,b.p};
public static final int au=2;
public static final int av=1;
public static final int aw=0;
public k(){
super();
}
}
