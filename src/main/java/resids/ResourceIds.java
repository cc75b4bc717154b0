package resids;

// Styleable attribute ids; none is the index of the single entry.
public abstract class ResourceIds {
    /**
     * Index into resIds; the array holds exactly one entry, at index zero.
     */
    public static final int none = 0;
    
    public static final int[] resIds = 
	{
    	2130969837
	};
}
