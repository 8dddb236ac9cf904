package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Configuration;

/**
 * Stand-in for the support library's colour state list cache entry: the list and a copy of the
 * configuration it was inflated under.
 */
final class c{
final ColorStateList a;
final Configuration b;

c(ColorStateList list,Configuration configuration){
    super();
    a=list;
    // Resources update their configuration in place, so the entry keeps its own copy.
    b=new Configuration(configuration);
}
}
