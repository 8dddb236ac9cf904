package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's shared drawable manager.
 */
public final class af{
private static final af a=new af();

public static af a(){
    return a;
}

public Drawable a(Context context,int resId){
    return context.getDrawable(resId);
}
}
