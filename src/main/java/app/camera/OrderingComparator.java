/*
 * Comparator whose mode picks the ordering. Modes 0 and 1 both sort Camera.Size by area, largest
 * first. Mode 2 sorts Observations by time, oldest first. Mode 3 sorts PlateRecords by their first
 * observation, oldest first. Mode 4 sorts them by their last observation, newest first. Any other
 * mode sorts by plate string. The comparator is raw, so passing the wrong element type for a mode
 * throws ClassCastException.
 */
package app.camera;

import android.hardware.Camera;

import java.util.Comparator;

public final class OrderingComparator implements Comparator {
    public final int mode;

    public OrderingComparator(int mode) {
        this.mode= mode;
    }
   
    @Override
    public final int compare(Object s1x, Object s2x) {
    	switch(mode) {
    	case 0:
			Camera.Size s1 = ((Camera.Size) s1x);
			Camera.Size s2 = ((Camera.Size) s2x);
	        int v1 = s1.height * s1.width;
	        int v2 = s2.height * s2.width;
	        // Example: 640x480 gives 307200 and 320x240 gives 76800, so v2 < v1 returns -1 and the
	        // larger size sorts first.
	        return v2 < v1 ? - 1 : v2 > v1 ? 1 : 0;
    	case 1:
			s1 = ((Camera.Size) s1x);
			s2 = ((Camera.Size) s2x);
	        v1 = s1.height * s1.width;
	        v2 = s2.height * s2.width;
	        return v2 < v1 ? - 1 : v2 > v1 ? 1 : 0;
    	case 2:
    		Observation o1 = (Observation)s1x;
    		Observation o2 = (Observation)s2x;
    		long diff = o1.time.getTime() - o2.time.getTime();
        	return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
    	case 3:
    		PlateRecord p1 = (PlateRecord)s1x;
    		PlateRecord p2 = (PlateRecord)s2x;
    		// Each record must hold at least one observation, or get(0) throws.
    		o1 = p1.observations.get(0);
    		o2 = p2.observations.get(0);
    		diff = o1.time.getTime() - o2.time.getTime();
    		return diff != 0 ? (diff < 0 ? -1 : 1) : 0;
    	case 4:
    		p1 = (PlateRecord)s1x;
    		p2 = (PlateRecord)s2x;
    		o1 = p1.observations.get(p1.observations.size() - 1);
    		o2 = p2.observations.get(p2.observations.size() - 1);
    		diff = o2.time.getTime() - o1.time.getTime();
        	return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
    	default:
    		p1 = (PlateRecord)s1x;
    		p2 = (PlateRecord)s2x;
    		return p1.plate.compareTo(p2.plate);
    	}
    }
}
