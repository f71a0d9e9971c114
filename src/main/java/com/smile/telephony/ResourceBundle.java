/*
 * Loads telephony device drivers listed in a repository resource. Each key names a
 * ResourceProvider class, which is created by reflection. Each entry under that key pairs a board
 * serial with a byte[] signature, and both are passed to startBoard. Providers that start are kept
 * in order in an array that getResourceProviders returns.
 */
package com.smile.telephony;

import com.smile.security.Repository;
import com.smile.security.RepositoryResource;
import com.smile.security.ResourceEntry;

import java.util.Enumeration;
import java.util.Vector;

import smile.util.ResourceStore;

public class ResourceBundle {

	private ResourceProvider[] provider=null;
	
	public ResourceBundle(String bundle) {
		Vector providers=new Vector();
		RepositoryResource device=Repository.getRepositoryResource(bundle);
		Enumeration e=device.getKeysEnumeration();
		String name;
		ResourceEntry entry;
		while(e.hasMoreElements()) {
			name=(String)e.nextElement();
			entry=device.getResourceEntry(name);
			appendProvider(name, entry, providers);
		}
		// With no providers the array is empty rather than null.
		int size=providers.size();
		provider=new ResourceProvider[size];
		if(size>0) providers.copyInto(provider);
	}
	
	/**
	 * A provider is added only after all of its boards have started. Any failure, from a missing
	 * class to an error in startBoard, is logged under the class name and skips that provider,
	 * while the remaining providers still load.
	 */
	private void appendProvider(String name,ResourceEntry entry,Vector providers) {
		try {
			Class deviceClass=Class.forName(name);
			ResourceProvider device=(ResourceProvider)deviceClass.newInstance();
			Enumeration e=entry.getKeysEnumeration();
			String serial;
			byte[] signature;
			while(e.hasMoreElements()) {
				serial=(String)e.nextElement();
				signature=(byte[])entry.get(serial);
				device.startBoard(serial, signature);
			}
			providers.addElement(device);
		}
		catch(Throwable t) {
			ResourceStore.error(name, t);
		}
		
	}
	
	public ResourceProvider[] getResourceProviders() {
		return provider;
	}
	
	/**
	 * Reads the repository's parameters entry; it does not depend on the bundle name.
	 */
	public String getApplicationParametersString() {
		return Repository.getRepositoryInfo("parameters");
	}
}
