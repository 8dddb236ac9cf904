/*
 * Loads a ColorStateList for a resource ID. On API 23 and later it defers to
 * Context.getColorStateList. Below that, it first checks a per-Context cache keyed by resource ID,
 * then inflates the resource as color state list XML and caches the result together with the
 * Configuration in effect at that time. If neither yields a list, it falls back to
 * android.support.v4.content.c.b. Cache reads and writes both hold cacheLock, and the Drawable
 * method delegates to af.a().
 */
package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.af;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b{
/**
 * Each thread reuses one TypedValue inside c, created on its first use.
 */
private static final ThreadLocal typedValues;
/**
 * Weak keys drop a Context's cache once the Context is unreachable; every access locks cacheLock.
 */
private static final WeakHashMap caches;
private static final Object cacheLock;

static{
typedValues=new ThreadLocal();
caches=new WeakHashMap(0);
cacheLock=new Object();
}

public b(){
super();
}

public static ColorStateList a(Context context,int resId){
    ColorStateList list;
    if(Build.VERSION.SDK_INT>=23){
        list=context.getColorStateList(resId);
    }else{
        list=d(context,resId);
        if(list==null){
            list=c(context,resId);
            if(list==null){
                // Inflation gave null, either because the value is a plain color or because
                // parsing failed, so the lookup falls back and that result is not cached.
                list=android.support.v4.content.c.b(context,resId);
            }else{
                synchronized(cacheLock){
                    SparseArray cache=((SparseArray)caches.get(context));
                    if(cache==null){
                        cache=new SparseArray();
                        caches.put(context,cache);
                    }
                    // Each entry keeps the Configuration so that d can discard it after a
                    // configuration change.
                    cache.append(resId,new c(list,context.getResources().getConfiguration()));
                }
            }
        }
    }
    return list;
}

public static Drawable b(Context context,int resId){
    return af.a().a(context,resId);
}

private static ColorStateList c(Context context,int resId){
    ColorStateList list=null;
    Resources resources=context.getResources();
    TypedValue value=((TypedValue)typedValues.get());
    if(value==null){
        value=new TypedValue();
        typedValues.set(value);
    }
    // With resolveRefs true, references are followed to the final value before its type is
    // checked.
    resources.getValue(resId,value,true);
    // a plain color value is not a color state list XML
    if((value.type<TypedValue.TYPE_FIRST_COLOR_INT)||(value.type>TypedValue.TYPE_LAST_COLOR_INT)){
        Resources xmlResources=context.getResources();
        XmlResourceParser xml=xmlResources.getXml(resId);
        try{
            list=a.a(xmlResources,xml,context.getTheme());
            return list;
        }catch(Exception e){
            Log.e("AppCompatResources","Failed to inflate ColorStateList, leaving it to the framework",e);
        }finally{
            xml.close();
        }
    }
    return list;
}

private static ColorStateList d(Context context,int resId){
    synchronized(cacheLock){
        SparseArray cache=((SparseArray)caches.get(context));
        if((cache!=null)&&(cache.size()>0)){
            c entry=((c)cache.get(resId));
            if(entry!=null){
                // An entry whose Configuration differs is removed and null is returned, so the
                // caller inflates the list again.
                if(entry.b.equals(context.getResources().getConfiguration())){
                    return entry.a;
                }
                cache.remove(resId);
            }
        }
        return null;
    }
}
}
