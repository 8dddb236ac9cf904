package android.support.v7.b.a;

import java.lang.reflect.Array;

/**
 * Stand-in for the support library's growing array helpers: each puts value at index count and
 * returns the array, or a larger copy of the same element type when it is full.
 */
final class d{
d(){
super();
}

public static int[] a(int[] array,int count,int value){
    if(count+1>array.length){
        int[] grown=new int[(count+1)*2];
        System.arraycopy(array,0,grown,0,count);
        array=grown;
    }
    array[count]=value;
    return array;
}

public static Object[] a(Object[] array,int count,Object value){
    if(count+1>array.length){
        Object[] grown=(Object[])Array.newInstance(array.getClass().getComponentType(),(count+1)*2);
        System.arraycopy(array,0,grown,0,count);
        array=grown;
    }
    array[count]=value;
    return array;
}
}
