/*
 * Stands for a file in cloud storage as a local File placeholder, stored on disk as owner-name
 * under the "Cloud" root, while reporting the remote name, size and write permission instead of
 * the local ones. A placeholder counts as existing only once it has content. setTimestamp creates
 * an empty local file when needed, so that its modification time can follow the remote timestamp.
 */
package smile.cti.client;

import java.io.File;

public class CloudFile extends File
{
    public static final File ROOT  = new CloudFile("Cloud");
    
    private long   size;
    private String name;
    private String owner;
    private boolean canwrite;

    protected CloudFile(String dir)
    {
    	super(dir);
    	name = dir;
    }
    
    protected CloudFile(File dir, String owner)
    {
        super(dir, owner);
        this.name  = owner;
        this.owner = owner;
    }

    protected CloudFile(File dir, String name, String owner, boolean canwrite)
    {
        super(dir, owner+"-"+name);
        this.name  = name;
        this.owner = owner;
        this.canwrite = canwrite;
    }

    public String getOwner()
    {
        return owner;
    }
    
    /**
     * The owner-name key; for names FileInfo.isImage accepts, ".jpg" is added while the local copy
     * has no content.
     */
    public String getResourceName() 
    {
        String resource = owner + "-" + name;
        if (!exists() && FileInfo.isImage(name)) resource += ".jpg";
        return resource;
    }

    protected void setTimestamp(long timestamp)
    {
        if (super.exists()) 
        {
        	// The local time is kept 1001 ms before the remote timestamp and is moved only when it
        	// lags by more than that.
        	if (timestamp - lastModified() > 1001) setLastModified(timestamp - 1001);
        }
        else
        {
        	try
        	{
        		// Creation and time-setting failures are printed and not thrown, so the caller
        		// cannot tell them apart from success.
        		createNewFile();
        		setLastModified(timestamp - 1001);
        	}
        	catch (Exception e)
        	{
        		System.out.println(getPath() + " - " + e.toString());
        	}
        }
    }
    
    protected void setSize(long size)
    {
    	this.size = size;
    }

    public boolean canWrite()
    {
    	return canwrite;
    }
    
    /**
     * An empty placeholder made by setTimestamp counts as absent.
     */
    public boolean exists()
    {
        return super.exists() && super.length() > 0;
    }
    
    public String getName() 
    {
        return name; 
    }

    /**
     * The remote size from setSize, not the local file's length.
     */
    public long length()
    {
        return size;
    }
    
    public boolean equals(Object obj)
    {
        return super.equals(obj) && size == ((File)obj).length();
    }
    
    public String toString()
    {
        return name;
    }
}
