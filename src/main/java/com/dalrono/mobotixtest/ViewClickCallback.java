/*
 * Reports single and double clicks on an MxPEGPlayView along with their x and y positions.
 */
package com.dalrono.mobotixtest;

public interface ViewClickCallback {

        void singleclick(MxPEGPlayView ref, int x, int y);
        void doubleclick(MxPEGPlayView ref, int x, int y);


}
