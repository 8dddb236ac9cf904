/*
 * Parses an XML color state list. The public entry skips to the first start tag, requires it to be
 * "selector", then hands the parser to the private method. That method reads each direct "item"
 * child into a state set and a color, resolving attributes through the theme when one is given. It
 * stops at document end or at the end tag that leaves the selector's level. The collected rows are
 * then copied into exact-length arrays and built into a ColorStateList.
 */
package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.a.a_2;
import android.support.v7.a.k;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a{
a(){
super();
}

public static ColorStateList a(Resources resources,XmlPullParser parser,Resources.Theme theme) throws IOException,XmlPullParserException{
AttributeSet attrs=Xml.asAttributeSet(parser);
while(true){
    int type=parser.next();
    // Anything but a start tag or the end of the document is skipped.
    if((type!=XmlPullParser.START_TAG)&&(type!=XmlPullParser.END_DOCUMENT)){
        continue;
    }
    // Reaching END_DOCUMENT before any start tag means the input has no root element.
    if(type!=XmlPullParser.START_TAG){
        throw new XmlPullParserException("No start tag found");
    }
    String name=parser.getName();
    if(!name.equals("selector")){
        throw new XmlPullParserException(parser.getPositionDescription()+": invalid color state list tag "+name);
    }
    return a.a(resources,parser,attrs,theme);
}
}

private static ColorStateList a(Resources resources,XmlPullParser parser,AttributeSet attrs,Resources.Theme theme) throws IOException,XmlPullParserException{
    // Items sit one level below the selector, e.g. a selector at depth 1 gives items at depth 2.
    int innerDepth=parser.getDepth()+1;
    int capacity=20;
    int count=0;
    int[][] stateSpecList=new int[capacity][];
    int[] colorList=new int[capacity];
    while(true){
        int type=parser.next();
        if(type==XmlPullParser.END_DOCUMENT){
            break;
        }
        int depth=parser.getDepth();
        // Leaving the selector's depth ends the list.
        if((depth<innerDepth)&&(type==XmlPullParser.END_TAG)){
            break;
        }
        // Only start tags named item at exactly innerDepth are read; nested elements and their
        // contents are passed over.
        if((type!=XmlPullParser.START_TAG)||(depth>innerDepth)||(!parser.getName().equals("item"))){
            continue;
        }
        int[] styleable=k.at;
        TypedArray array;
        // Without a theme the attributes come from the resources alone, so theme attribute
        // references are not resolved.
        if(theme==null){
            array=resources.obtainAttributes(attrs,styleable);
        }else{
            array=theme.obtainStyledAttributes(attrs,styleable,0,0);
        }
        // Magenta is used when the item gives no value for k.aw.
        int baseColor=array.getColor(k.aw,Color.MAGENTA);
        float alphaMod=1.0F;
        // k.av takes precedence over k.au; with neither present the modifier stays 1.0 and the
        // color's alpha is unchanged.
        if(array.hasValue(k.av)){
            alphaMod=array.getFloat(k.av,1.0F);
        }else{
            if(array.hasValue(k.au)){
                alphaMod=array.getFloat(k.au,1.0F);
            }
        }
        // The TypedArray is released here and is not read again after this point.
        array.recycle();
        int attributeCount=attrs.getAttributeCount();
        int[] stateSpec=new int[attributeCount];
        int index=0;
        int stateCount=0;
        // Every attribute other than color, alpha and android.support.v7.a.b.p counts as a state:
        // a true value stores the positive ID, a false one the negated ID, e.g.
        // state_pressed="false" stores -state_pressed.
        while(index<attributeCount){
            int stateResId=attrs.getAttributeNameResource(index);
            // color and alpha attributes are not states
            if((stateResId!=android.R.attr.color)&&(stateResId!=android.R.attr.alpha)&&(stateResId!=android.support.v7.a.b.p)){
                if(!attrs.getAttributeBooleanValue(index,false)){
                    stateResId=-stateResId;
                }
                stateSpec[stateCount]=stateResId;
                stateCount++;
            }
            index++;
        }
        // Trimming drops the unused tail, e.g. three attributes of which one is a state yield a
        // one-element set.
        int[] trimmedSpec=StateSet.trimStateSet(stateSpec,stateCount);
        // The stored alpha is the base alpha scaled by alphaMod and rounded, e.g. alpha 200 with
        // modifier 0.5 gives 100.
        colorList=d.a(colorList,count,a_2.c(baseColor,Math.round(Color.alpha(baseColor)*alphaMod)));
        stateSpecList=(int[][])d.a(stateSpecList,count,trimmedSpec);
        count++;
    }
    // The working arrays start with 20 slots, so only the first count entries are copied out.
    int[] colors=new int[count];
    int[][] stateSpecs=new int[count][];
    System.arraycopy(colorList,0,colors,0,count);
    System.arraycopy(stateSpecList,0,stateSpecs,0,count);
    return new ColorStateList(stateSpecs,colors);
}
}
