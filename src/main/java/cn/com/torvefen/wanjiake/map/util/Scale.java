/*
 * Converts lengths from a 750 x 1334 design layout to the real screen. scale() uses only the width
 * ratio, so 100 on a 1080-wide screen becomes round(1.44 * 100) = 144.
 */
package cn.com.torvefen.wanjiake.map.util;

public class Scale {
    float scaleX;
    float scaleY;
    final float designWidth=750;
    final float designHeight=1334;
    float width;
    float height;
    public Scale(float widthReal, float heightReal){
        this.scaleX=widthReal/designWidth;
        this.scaleY=heightReal/designHeight;
        this.width=widthReal;
        this.height=heightReal;
    }
    public int scale(int pxWidth){
        return Math.round(scaleX*pxWidth);
    }

}
