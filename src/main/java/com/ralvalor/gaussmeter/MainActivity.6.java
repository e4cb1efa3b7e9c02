package com.ralvalor.gaussmeter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.SensorEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MainActivity extends Activity implements View.OnTouchListener, SensorEventListener {

    float darkGreenLabelSize;
    Paint darkGreenLabelPaint;
    Paint darkGreenCompressedLabelPaint;
    Paint darkGreenTextPaint;
    float radius;
    float boxLeft;
    float boxTop;
    float boxWidth;
    float boxHeight;
    float textDispX;
    Paint boxPaint;
    float textDispY;
    float leftH;
    Paint arcPaint;
    Path labelPath;
    float leftX;
    float leftW1;
    float leftW2;
    Paint alphaPaint;
    Bitmap bmp;
    float leftW3;
    Canvas canvas;
    float centerX2;
    long lastTimeStampMS;
    float centerY;
    Paint darkGrayStrokeThickPaint;
    Paint blackStrokeThinPaint;
    boolean sensorEnabled = true;
    boolean isTouched = false;
    boolean autoRange = true;
    int rangeCounter = 0;
    int uTeslaState = 0; // 0 = Gauss, 1 = microtesla

    float maxTeslaValue = 100000.0F;
    float minTeslaValue = 0.0F;
    float smoothedStrength = 0.0F;

    float scaleOffset = 2.0F;
    float[] mgRawValues = new float[3];
    int lastAccuracy = 0;

    public class GaugeView
            extends SurfaceView
            implements Runnable {
        Thread t = null;
        boolean isItOk = false;
        SurfaceHolder holder = getHolder();

        // Draws the logarithmic dial: major ticks with decade labels, minor ticks in between, and the unit name.
        private void drawGauge() {
            // Filling the box first erases the previous frame.
            MainActivity.this.canvas.drawRect(MainActivity.this.boxLeft, MainActivity.this.boxTop,
                    MainActivity.this.boxLeft + MainActivity.this.boxWidth,
                    MainActivity.this.boxTop + MainActivity.this.boxHeight,
                    MainActivity.this.boxPaint);

            int stscale = 0;

            // 1 Gauss is 100 microtesla, so the microtesla dial is shifted two decades. This also
            // overwrites scaleOffset for anything that reads it later.
            if (MainActivity.this.uTeslaState == 0) {
                stscale = -2;
                MainActivity.this.scaleOffset = 0;

            } else {
                stscale = 0;
                MainActivity.this.scaleOffset = 2;
            }

            int hehe = stscale + 4;
            for (int i = stscale; i <= hehe; i++) {
                String num = "";
                // Each decade spans 16.5 degrees, and the -90 puts decade scaleOffset straight up.
                // In Gauss i runs -2..2 and in microtesla 0..4, so both give angles -123..-57 and
                // share the same tick positions.
                float rotation = 16.5F * (i - MainActivity.this.scaleOffset) - 90.0F;
                double angle = (rotation / 180.0F) * 3.141592653589793D;

                float aX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.98D);
                float zX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.9D);


                float aY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.98D);
                float zY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.9D);
                MainActivity.this.canvas.drawLine(aX, aY, zX, zY, MainActivity.this.darkGrayStrokeThickPaint);

                // Decades -1, 0 and 1 are written out. All others show "10" followed by the
                // exponent.
                if (i == -1) {
                    num = "0.1";
                } else {
                    num = "10";
                }

                if (i == 0) {
                    num = "1";
                }

                if (i == 1) {
                    num = "10";
                }

                // exponent shown next to "10" for decades beyond +/-1
                String units = "";
                if ((Math.abs(i) > 1)) {
                    units = String.valueOf(i);
                }


                MainActivity.this.labelPath.reset();
                float numHalfLen = MainActivity.this.darkGreenLabelPaint.measureText(num) * 0.5F;
                float unHalfLen = MainActivity.this.darkGreenCompressedLabelPaint.measureText(units) * 0.5F;
                float halfLen = unHalfLen + numHalfLen;
                float pX = (float) (MainActivity.this.centerX2 +
                        Math.cos(angle) * MainActivity.this.radius * 0.82F);
                float pY = (float) (MainActivity.this.centerY +
                        Math.sin(angle) * MainActivity.this.radius * 0.82F);
                // (-sin, cos) is the tangent to the dial, so the label runs across the radius
                // through a point at 0.82 of the radius. The path is centred on the combined label
                // width.
                float deltaHalfLenX = (float) (-halfLen * Math.sin(angle));
                float deltaHalfLenY = (float) (halfLen * Math.cos(angle));
                float paddedLeftX = pX - deltaHalfLenX;
                float paddedLeftY = pY - deltaHalfLenY;

                // The right end is stretched by 20% so the text is not clipped at the end of the
                // path.
                float paddedRightX = pX + deltaHalfLenX * 1.2F;
                float paddedRightY = pY + deltaHalfLenY * 1.2F;
                MainActivity.this.labelPath.moveTo(paddedLeftX, paddedLeftY);
                MainActivity.this.labelPath.lineTo(paddedRightX, paddedRightY);


                int xOffset = 1;
                MainActivity.this.canvas.drawTextOnPath(num, MainActivity.this.labelPath, xOffset, MainActivity.this.darkGreenLabelSize * 0.25F + xOffset, MainActivity.this.darkGreenLabelPaint);
                // The exponent starts right after the number's full width and sits higher than the
                // number, so it reads like a superscript. It is empty for i of -1, 0 and 1.
                MainActivity.this.canvas.drawTextOnPath(units, MainActivity.this.labelPath, numHalfLen + xOffset + numHalfLen, MainActivity.this.darkGreenLabelSize * 0.0F + xOffset, MainActivity.this.darkGreenCompressedLabelPaint);

                // The last decade has no following decade, so it gets no minor ticks.
                if (i < hehe) {
                    for (int j = 2; j < 10; j++) {
                        // Minor ticks sit at log positions inside decade i. For example, j=2 gives
                        // i+1+log10(0.2) ≈ i+0.301.
                        float qi = (float) (i + 1) + (float) Math.log10(j * 0.1F);
                        rotation = 16.5F * (qi - MainActivity.this.scaleOffset) - 90.0F;
                        angle = (rotation / 180.0F) * 3.141592653589793D;


                        aX = (float) (MainActivity.this.centerX2 +
                                Math.cos(angle) * MainActivity.this.radius * 0.98D);

                        zX = (float) (MainActivity.this.centerX2 +
                                Math.cos(angle) * MainActivity.this.radius * 0.93D);


                        aY = (float) (MainActivity.this.centerY +
                                Math.sin(angle) * MainActivity.this.radius * 0.98D);


                        zY = (float) (MainActivity.this.centerY +
                                Math.sin(angle) * MainActivity.this.radius * 0.93D);
                        MainActivity.this.canvas.drawLine(aX, aY, zX, zY, MainActivity.this.blackStrokeThinPaint);
                    }
                }

            }


            String unitInfo = MainActivity.this.uTeslaState == 1 ? "\u00b5Telsa" : "Gauss";


            float ulen = MainActivity.this.darkGreenTextPaint.measureText(unitInfo);

            MainActivity.this.canvas.drawText(unitInfo, MainActivity.this.textDispX - ulen, MainActivity.this.textDispY, MainActivity.this.darkGreenTextPaint);


        }

        /**
         * Call only after resume, because t is null until then. If the join is interrupted, this
         * returns while the thread may still be running.
         */
        public void pause() {
            this.isItOk = false;
            try {
                this.t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * A thread cannot be restarted, so every resume creates a new one.
         */
        public void resume() {
            this.isItOk = true;
            this.t = new Thread(this);
            this.t.start();
        }
    }
}
