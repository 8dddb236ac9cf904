package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for the support library's context helpers.
 */
public class c{
public c(){
super();
}

/**
 * The colour state list of resId, from the resources.
 */
public static ColorStateList b(Context context,int resId){
    return context.getResources().getColorStateList(resId);
}
}
