package android.support.v4.a;

/**
 * Stand-in for the support library's colour helpers.
 */
public final class a_2{
public a_2(){
super();
}

/**
 * The colour with its alpha replaced by alpha (0 to 255).
 */
public static int c(int color,int alpha){
    return (color&0x00FFFFFF)|(alpha<<24);
}
}
