/*
 * Draws the overlay above the camera preview. It shows peak markers as triangles at their
 * projected screen positions, and a radar strip near the bottom that places each in-range peak by
 * bearing and distance. It also draws a crosshair, heading, pitch and altitude readouts, and
 * status boxes. onDraw reads all its state from MainActivity, such as the peaks Vector, bearing,
 * texts and flags. It calls projectPeaks first so that the markers' screen positions are current.
 * It picks one of two layouts by sensorsReady. The paints are shared between helpers, so each
 * drawing step sets style, colour and width before use. drawPeakDot leaves its last position in
 * markerX/markerY, which onDraw reads straight after to start a leader line.
 */
package com.garnemex.peakscanner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class RadarView extends View {
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Random r = new Random();
    private MainActivity activity = null;
    /**
     * When set, the crosshair is drawn yellow and thicker.
     */
    boolean highlighted = false;
    /**
     * Read only in the layout used while sensorsReady is false.
     */
    boolean drawTicks = true;
    public RadarView(MainActivity ac) {
        super(ac);
        activity = ac;
        // Fixed once at construction, e.g. a screenHeight of 1920 gives 1812 when sensorsReady is
        // set and 1731 when it is not, so a later change of sensorsReady does not move the radar.
        baseY = activity.screenHeight - (activity.sensorsReady? 87:168) - 21;
        centerY = activity.screenHeight /2;
        linePaint.setColor(Color.argb(150,150,150,150));
        linePaint.setStrokeWidth(5);
        linePaint.setTextSize(dipToPixels(22));
        markerPaint.setColor(Color.BLUE);
        markerPaint.setAntiAlias(true);
    }
    /**
     * Converts dip to pixels using the system display density, e.g. 22 dip at density 3 gives 66
     * px.
     */
    static public float dipToPixels(float dipValue) {DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();return  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);}
    /**
     * Written by drawPeakDot, and used by onDraw as the start of the leader line for the same
     * marker.
     */
    double markerX,markerY;
    int baseY =0; int centerY =0;
    /**
     * Draws a rounded box centred horizontally and spanning top±height/2. The inset is
     * (screenWidth-width)/2, e.g. 20 px for width 1040 on a 1080 screen. Any drawing exception is
     * swallowed.
     */
    void drawLabelBox(Canvas g,int top, int width, int height,String label, String subLabel,int color, boolean border) {
        try {
            int offset = (activity.screenWidth - width) / 2;
            panelPaint.setStyle(Paint.Style.FILL);
            panelPaint.setColor(color);
            g.drawRoundRect(new RectF(offset,top - (height / 2),activity.screenWidth - offset,top + (height / 2)), 14,14,panelPaint);
            if(border){
                panelPaint.setStyle(Paint.Style.STROKE);
                panelPaint.setStrokeWidth(3);
                panelPaint.setColor(Color.WHITE);
                g.drawRoundRect(new RectF(offset, top - (height / 2),activity.screenWidth - offset,top + (height / 2)), 14,14,panelPaint);
            }
            labelPaint.setTextSize(dipToPixels(16));
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            int y1 = top;
            // With a sub-label, the two baselines sit height/6 above and below top, shifted down
            // 10 px. E.g. top 150 and height 200 give 127 and 193. Without one, the single line
            // sits at 160.
            if (subLabel!=null){y1-=(height/6);}
            y1+=10;
            int y2 = top+10+(height/6);
            g.drawText( label,activity.screenWidth/2,y1, labelPaint);
            if (subLabel!=null){g.drawText(subLabel,activity.screenWidth/2,y2, labelPaint);}
        }catch (Exception ex){ }
    }
    void drawPeakDot(Canvas g, Marker m) {
        // Distance equal to range maps to mag 30. E.g. distance = range/2 gives mag 15. Straight
        // ahead, screenY = baseY-63 (factor 2.1). Straight behind, y = -15 and screenY = baseY+48
        // (factor 1.6). At 90 degrees, x = centre+249.
        double angle = Math.toRadians(m.bearing - activity.bearing);
        double mag = (m.distance*30.0)/ScanConstants.range;
        double x =  (activity.screenWidth / 2) + (Math.sin(angle) * mag * 8.3*2);
        double y = mag*Math.cos(angle);
        double screenY = baseY -(y*1.6)*2;
        if (y > 0) {
            screenY = baseY -(y*2.1)*2;
        }
        // The same 28x8 ellipse is drawn twice, filled first and then outlined, so the outline
        // stays visible on top.
        for ( int i = 0; i < 2; i++ ){
            if (i==0) {
                markerPaint.setStyle(Paint.Style.FILL);
                if ( m.selected ){
                    markerPaint.setColor(Color.argb(255,255,0,0));
                }else {
                    markerPaint.setColor(Color.argb(255, 76, 76, 76));
                }
            }else{
                markerPaint.setStyle(Paint.Style.STROKE);
                markerPaint.setStrokeWidth(2);
                if ( m.selected ){
                    markerPaint.setColor(Color.argb(255,204,204,204));
                }else {
                    markerPaint.setColor(Color.GRAY);
                }
            }
            g.drawOval(new RectF((float) (x - 14.0), (float) (screenY - 4), (float) (x + 14.0f), (float) (screenY + 4)), markerPaint);
        }
        // Saved so that onDraw can join a leader line from this dot to the marker's triangle.
        markerX = x;
        markerY = screenY;
    }

    void drawPeakTriangle(Canvas g, Marker m, int i) {
        // Triangle centred on (screenX, screenY), sized by computeMarkerSize. Stroke width grows
        // with size, e.g. 40 gives 2.
        int size = m.computeMarkerSize();
        for (int p = 0; p< 2; p++) {
            if (p==0) {
                markerPaint.setStyle(Paint.Style.FILL);
                // Highlighted when selected, or while hideCountdown > 0 for nearestIndex. An
                // occluded marker still fills gray.
                if ( m.selected || ((activity.hideCountdown > 0) && (activity.nearestIndex==i))){
                    if ( m.occluded ){ markerPaint.setColor(Color.GRAY);}else {markerPaint.setColor(Color.RED);}
                }else {
                    if (m.occluded) {
                        markerPaint.setColor(Color.GRAY);
                    } else {
                        markerPaint.setColor(Color.BLUE);
                    }
                }
            }else{
                markerPaint.setStyle(Paint.Style.STROKE);
                markerPaint.setStrokeWidth((float)((size/40.0)+1) );
                // A highlighted marker always gets a white outline, even when occluded. Otherwise
                // occluded markers are outlined gray.
                if ( m.selected ||(( activity.hideCountdown > 0) && (activity.nearestIndex==i))){
                    markerPaint.setColor(Color.WHITE);
                }else {
                    if (m.occluded) {
                        markerPaint.setColor(Color.GRAY);
                    } else {
                        markerPaint.setColor(Color.WHITE);
                    }
                }
            }
            Path path = new Path();
            // Apex at the top and base at the bottom, each size/2 (integer division) from screenY.
            path.moveTo(m.screenX, m.screenY - (size / 2));
            path.lineTo(m.screenX - (size / 2), m.screenY + (size / 2));
            path.lineTo(m.screenX + (size / 2), m.screenY + (size / 2));
            path.lineTo(m.screenX, m.screenY - (size / 2));
            path.close();
            g.drawPath(path, markerPaint);
        }
    }
    /**
     * Projects the peaks, then draws one of two layouts. With sensorsReady it draws perspective
     * triangles, radar dots with leader lines and bitmap gauges. Otherwise it draws triangles with
     * lines from baseY, scale ticks and small radar triangles.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int index = 0;
        int y = 0;
        int size = activity.peaks.size();
        if ( size  > 0){
            activity.projectPeaks();
        }
        if ( activity.sensorsReady ) {
            int screenCenter = activity.screenWidth / 2;
            Marker selectedPeak = null;
            // Walks from the last marker to the first, so lower-index markers are drawn later and
            // end up on top.
            for (index = size - 1; index >= 0; index--) {
                Marker m = (Marker) activity.peaks.elementAt(index);
                // Occluded markers are skipped unless showObscuredPeaks is set.
                if ((!activity.showObscuredPeaks) && (m.occluded)){continue;}
                if ((m.distance > ScanConstants.range )) {continue;}
                if (m.visible ) {
                    drawPeakTriangle(canvas, m, index);
                }
            }
            // The radar bitmap's top edge sits 260 px above the bottom of the screen. The dots
            // drawn next land on it.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.radar_perspective4);
            canvas.drawBitmap(bm, (activity.screenWidth / 2) - (bm.getWidth() / 2), (activity.screenHeight - 260), null);
            // Because this loop also runs downward, selectedPeak ends as the highlighted marker
            // with the lowest index.
            for ( index = size -1 ; index >=0 ; index--){
                Marker m = (Marker) activity.peaks.elementAt(index);
                if ((!activity.showObscuredPeaks) && (m.occluded)){continue;}
                if ((m.distance > ScanConstants.range )) {continue;}
                if ( m.selected ||(( activity.hideCountdown > 0) && (activity.nearestIndex==index))){
                    selectedPeak = m;
                }
                if (m.distance <= ScanConstants.range) {
                    // Must come before the leader line, which starts at the markerX/markerY set
                    // here.
                    drawPeakDot(canvas, m);
                    if (m.visible ) {
                        // No leader line for markers at or below screenHeight-270, nor for occluded
                        // ones. Their dot is already drawn.
                        if (m.screenY >=activity.screenHeight -270){continue;}
                        if (m.occluded) {continue;}
                        linePaint.setStyle(Paint.Style.STROKE);
                        if ( m.selected ||(( activity.hideCountdown > 0) && (activity.nearestIndex==index))){
                            linePaint.setColor(Color.argb(255,204,204,204));
                        }else {
                            linePaint.setColor(Color.argb(255, 130, 130, 130));
                        }
                        double markerSize = m.computeMarkerSize();
                        // The stroke widens with marker size, e.g. 40 gives 3.
                        linePaint.setStrokeWidth((float)((markerSize/20)+1) );
                        Path path = new Path();
                        path.moveTo((float) (markerX), (float) markerY-1);
                        // Ends a quarter of the size below the triangle's centre, halfway to its
                        // base, so the line meets the triangle body.
                        path.lineTo(m.screenX, (float)((markerSize/4) + m.screenY));
                        path.close();
                        canvas.drawPath(path, linePaint);
                    }
                }
            }
            // Redrawn after every other dot so that the highlighted dot lies on top.
            if ( selectedPeak!= null) {
                drawPeakDot(canvas, selectedPeak);
            }
            crosshairPaint.setStyle(Paint.Style.STROKE);
            // crossSize is a fifth of the width, e.g. 216 on a 1080 screen. Each of the four arms
            // is crossSize long and starts crossSize/2 from the centre, leaving an open gap in the
            // middle.
            double crossSize = activity.screenWidth / 5;
            if ( highlighted ) {
                crosshairPaint.setColor(Color.YELLOW);
                crosshairPaint.setStrokeWidth(6);
            }else{
                crosshairPaint.setColor( Color.WHITE );
                crosshairPaint.setStrokeWidth(4);
            }
            Path p;
            p = new Path();
            p.moveTo((float) (screenCenter - (crossSize / 2)), centerY);
            p.lineTo((float) (screenCenter - (crossSize / 2) - crossSize), centerY);
            p.moveTo((float) ((crossSize / 2) + screenCenter), centerY);
            p.lineTo((float) ((crossSize / 2) + screenCenter + crossSize), centerY);
            p.moveTo(screenCenter, (float) (centerY - crossSize / 2));
            p.lineTo(screenCenter, (float) (centerY - (crossSize / 2) - crossSize));
            p.moveTo(screenCenter, (float) (centerY + crossSize / 2));
            p.lineTo(screenCenter, (float) (centerY + (crossSize / 2) + crossSize));
            p.close();
            canvas.drawPath(p, crosshairPaint);
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.heading_android);
            canvas.drawBitmap(bm, (activity.screenWidth/2)-(bm.getWidth()/2)-4, activity.screenHeight-360, null);
            textPaint.setTextSize(dipToPixels(18));
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Heading degrees and the compass point are stacked 163 and 212 px above baseY, over
            // the heading bitmap.
            canvas.drawText(activity.azimuthText,activity.screenWidth/2-4,baseY -163,textPaint );
            canvas.drawText(activity.compassPoint,activity.screenWidth/2-4,baseY -212,textPaint );
            bm = BitmapFactory.decodeResource(getResources(),R.drawable.pitch3);
            canvas.drawBitmap(bm,(activity.screenWidth -84),(activity.screenHeight/2)-(bm.getHeight()/2),null);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(activity.pitchText,activity.screenWidth-14, centerY +11,textPaint );

            Bitmap btm = BitmapFactory.decodeResource(getResources(), R.drawable.altitude);
            canvas.drawBitmap(btm, activity.screenWidth -62,activity.screenHeight -412,null);
            textPaint.setColor(Color.GRAY);
            textPaint.setTypeface(Typeface.DEFAULT);
            canvas.drawText(activity.altitudeText,activity.screenWidth-54,baseY-150,textPaint);
            // The info box uses the selected peak's label and note, and turns gray when that peak
            // is occluded.
            if (( selectedPeak != null)){
                int color = Color.argb(255,0,0,100);
                if ( selectedPeak.occluded ) {
                    color = Color.GRAY;
                }
                drawLabelBox(canvas,150, activity.screenWidth - 40, 200, selectedPeak.label, selectedPeak.note, color, true);
            }
            // At most one status box is shown, checked in order: GPS off, no fix yet, then no
            // peaks loaded.
            if (!activity.gpsEnabled) {
                drawLabelBox(canvas,200, activity.screenWidth - 100, 100, "GPS is not enabled","Check your device settings",Color.argb(170,150,150,150),false);
            }else {
                if (!activity.hasFix) {
                    drawLabelBox(canvas,200, activity.screenWidth - 100, 100, "Waiting for GPS signal",null,Color.argb(170,150,150,150),false);
                } else {
                    if (size == 0) {
                        drawLabelBox(canvas,200, activity.screenWidth - 100, 100, "There are no peaks nearby",null,Color.argb(170,150,150,150),false);
                    }
                }
            }
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.peakinfo2);
            canvas.drawBitmap(bm, 14f,activity.screenHeight /2-(bm.getHeight()/2),null);
        } else {
            // Layout used while sensorsReady is false.
            int screenCenter = activity.screenWidth / 2;
            int crossSize = activity.screenWidth / 5;
            for (index = size - 1; index >= 0; index--) {
                Marker m = (Marker) activity.peaks.elementAt(index);
                if ((!activity.showObscuredPeaks) && (m.occluded)){continue;}
                if ( m.visible) {
                    // This layout sizes triangles by markerSize, not computeMarkerSize.
                    int markerSize = m.markerSize;
                    if (!m.occluded) {
                        // Line from bottom centre at baseY to the marker, for markers not occluded
                        // only.
                        canvas.drawLine(activity.screenWidth / 2, baseY, m.screenX, m.screenY, linePaint);
                    }
                    for ( int p = 0 ; p < 2; p++) { // need to draw for p=0 first wth fill then again with stroke
                        if (p==0) {
                            markerPaint.setStyle(Paint.Style.FILL);
                            if ( m.selected ||(( activity.hideCountdown > 0) && (activity.nearestIndex==index))){
                                int color = Color.RED;
                                if ( m.occluded ) {
                                    color = Color.GRAY;
                                }
                                markerPaint.setColor(color);
                                // A label box is drawn for each highlighted marker within this
                                // loop, before the crosshair and radar, which are drawn over it.
                                drawLabelBox(canvas,150, activity.screenWidth - 40, 200, m.label, m.note, color, true);
                            }else{
                                if (m.occluded) {
                                    markerPaint.setColor(Color.GRAY);
                                } else {
                                    markerPaint.setColor(Color.BLUE);
                                }
                            }
                        }else{
                            markerPaint.setStyle(Paint.Style.STROKE);
                            // markerSize above 20 gets a 6 px outline, otherwise 3 px.
                            markerPaint.setStrokeWidth(m.markerSize > 20 ? 6:3);
                            if ( m.selected || (( activity.hideCountdown > 0) && (activity.nearestIndex==index))){
                                markerPaint.setColor(Color.WHITE);
                            }else{
                                if (m.occluded) {
                                    markerPaint.setColor(Color.GRAY);
                                } else {
                                    markerPaint.setColor(Color.argb(200,150,150,255));
                                }
                            }
                        }
                        Path path = new Path();
                        path.moveTo(m.screenX, m.screenY - markerSize / 2);
                        path.lineTo(m.screenX - markerSize / 2, m.screenY + markerSize / 2);
                        path.lineTo(m.screenX + markerSize / 2, m.screenY + markerSize / 2);
                        path.lineTo(m.screenX, m.screenY - markerSize / 2);
                        path.close();
                        canvas.drawPath(path, markerPaint);
                    }
                }
            }
            if ( highlighted ) {
                crosshairPaint.setStyle(Paint.Style.STROKE);
                crosshairPaint.setStrokeWidth( 8 );
                crosshairPaint.setColor(Color.YELLOW);
            }else{
                crosshairPaint.setStyle(Paint.Style.STROKE);
                crosshairPaint.setStrokeWidth( 6);
                crosshairPaint.setColor(Color.WHITE);
            }
            Path p = new Path();
            p.moveTo((screenCenter-(crossSize/2)),centerY);
            p.lineTo((screenCenter-(crossSize/2)-crossSize),centerY);
            p.moveTo((crossSize/2)+screenCenter,centerY);
            p.lineTo((crossSize/2)+screenCenter+crossSize,centerY);
            p.moveTo(screenCenter,centerY-(crossSize/2));
            p.lineTo(screenCenter,centerY-(crossSize/2)-crossSize);
            p.moveTo(screenCenter,centerY+(crossSize/2));
            p.lineTo(screenCenter,centerY +(crossSize/2)+crossSize);
            p.close();
            canvas.drawPath(p, crosshairPaint);
            // Ticks sit 34, 49, 64 and 79 px above and below centerY at the right edge. The odd
            // offsets 49 and 79 are 34 px long, and the even ones 20 px.
            if (drawTicks) {
                p = new Path();
                tickPaint.setStyle(Paint.Style.STROKE);
                tickPaint.setStrokeWidth(5);
                tickPaint.setColor(Color.WHITE);
                float distanceFromAxis = activity.screenWidth - 10;
                for (y = 34; y < 88; y += 15) {
                    int indent = 20;
                    if ((y % 2) != 0) {
                        indent = 34;
                    }
                    p.moveTo((distanceFromAxis) - indent, centerY - y);
                    p.lineTo(distanceFromAxis, centerY - y);
                    p.moveTo((distanceFromAxis) - indent, centerY + y);
                    p.lineTo(distanceFromAxis, centerY + y);
                }
                p.close();
                canvas.drawPath(p, tickPaint);
            }
            // The radar bitmap is centred 52 px below baseY.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.radar_per);
            canvas.drawBitmap(bm, (activity.screenWidth / 2) - (bm.getWidth() / 2), (baseY - (bm.getHeight() / 2)) + 52, null);
            for ( index = size - 1 ; index >= 0 ; index--) {
                Marker m = (Marker) activity.peaks.elementAt(index);
                int markerSize = m.markerSize;
                if ((!activity.showObscuredPeaks) && (m.occluded)){continue;}
                // Peaks at or beyond range are left off this radar, while the sensor layout keeps
                // those at exactly range.
                if ((m.distance >= ScanConstants.range)) {continue;}
                for ( int o = 0; o < 2; o++){
                    if (o ==0) { // fill
                        markerPaint.setStyle(Paint.Style.FILL);
                        if ( m.selected || ( activity.hideCountdown > 0) && (activity.nearestIndex ==index) ) {
                            if ( m.occluded ){ markerPaint.setColor(Color.GRAY);}else {markerPaint.setColor(Color.RED); }
                        }else {
                            if (m.occluded) {
                                markerPaint.setColor(Color.GRAY);
                            } else {
                                markerPaint.setColor(Color.BLUE);
                            }
                        }
                    }else {
                        markerPaint.setStyle(Paint.Style.STROKE);
                        markerPaint.setStrokeWidth(m.markerSize > 20 ? 6 : 3);
                        if (m.selected ||(( activity.hideCountdown > 0) && (activity.nearestIndex==index))) {
                            markerPaint.setColor(Color.WHITE);
                        } else {
                            if (m.occluded) {
                                markerPaint.setColor(Color.GRAY);
                            } else {
                                markerPaint.setColor(Color.argb(200,150,150,255));
                            }
                        }
                    }
                    double angle = Math.toRadians(m.bearing - activity.bearing) ;
                    // Range maps to mag 60. E.g. distance = range/2 gives mag 30. Ahead gives depth
                    // 30 and y = baseY-54. Behind gives y = baseY+126. At 90 degrees, x =
                    // centre+99.
                    double mag = (m.distance * 60)/ ScanConstants.range;
                    double x = (( activity.screenWidth / 2) + (Math.sin(angle) * mag * 3.3 ));
                    int depth = (int) (Math.cos(angle) * mag);
                    y = (int ) (baseY-((depth < 0 ? 4.2 : 1.8) * depth));
                    // Moved up 4 px so that the 4x4 triangle's base, at y+4, lies on the computed
                    // point.
                    y-=4;
                    p = new Path();
                    p.moveTo((int)x, y);
                    p.lineTo((int)x - 2, y + 4);
                    p.lineTo((int)x + 2, y + 4);
                    p.lineTo((int)x, y);
                    p.close();
                    canvas.drawPath(p, markerPaint);
                }
            }
            // The altitude panel is anchored 120 px from the right edge, or 78 px on screens
            // narrower than 490, e.g. x=402 at width 480.
            int x = activity.screenWidth - 120;
            y =  baseY + 33;
            if ( activity.hasFix ){
                if ( activity.screenWidth < 490 ){
                    x += 42;
                }
                // The 130x46 panel is drawn only with a fix, although the altitude text below is
                // drawn at x in either case.
                panelPaint.setStyle(Paint.Style.FILL);
                // hasGeoidHeight picks the near-white panel, otherwise it is tinted pink.
                panelPaint.setColor(activity.hasGeoidHeight ? Color.argb(220,250,250,250) : Color.argb(220,250,200,200));
                canvas.drawRect(x- 65,y-23,x+65,y +23, panelPaint );
            }
            panelPaint.setStyle(Paint.Style.FILL);
            panelPaint.setColor(Color.argb(240,250,250,250));
            // The light panel behind the pitch text at the right edge of the crosshair row.
            canvas.drawRect(activity.screenWidth -90,centerY -20,activity.screenWidth-10,centerY +22,panelPaint);
            textPaint.setTextSize(dipToPixels(18));
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(activity.azimuthText,activity.screenWidth/2,baseY+47,textPaint);
            textPaint.setColor(Color.BLACK);
            textPaint.setTypeface(Typeface.DEFAULT);
            // Drawn centred on the altitude panel's x, 12 px below its middle.
            canvas.drawText(activity.altitudeText, x,y+12,textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(activity.pitchText,activity.screenWidth - 14,centerY + 13,textPaint);
            if (!activity.gpsEnabled) {
                drawLabelBox(canvas, 200, activity.screenWidth - 100, 100, "GPS is not enabled","Check your device settings",Color.argb(170,150,150,150),false);
            }else {
                if (!activity.hasFix) {
                    drawLabelBox(canvas, 200, activity.screenWidth - 100, 100, "Waiting for GPS signal",null,Color.argb(170,150,150,150),false);
                } else {
                    if (size == 0) {
                        drawLabelBox(canvas, 200, activity.screenWidth - 100, 100, "There are no peaks nearby",null,Color.argb(170,150,150,150),false);
                    }
                }
            }
        }
    }
}
