/*
 * Tracks and changes the audio routes between this socket and telephony resources, in two
 * independent legs: the receive leg, where this socket listens to a resource held as its
 * transmitter, and the transmit leg, where a resource held as its receiver listens to this socket.
 * Subclasses supply the hardware connect and disconnect calls through the four abstract route
 * methods. route and unroute wrap those calls, keep track of the current transmitter and receiver,
 * and keep history lists of every resource routed in each leg. That history lets holdConnection
 * drop the live routes and resumeConnection restore them later. attachResource and findResource
 * reuse listed resources or seize new ones from the shared pool, and releaseResources tears routes
 * down and hands resources back.
 */
package com.smile.telephony;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 Resource route management
 */

public abstract class RouteSocket
{

    /*
    **  Constants
    */
    
    public final static int RECEIVER    = 0x0001;
    /**
     * Direction values are bit masks tested with &, so BIDIRECTION (value 3) selects both legs and
     * 0 selects neither.
     */
    public final static int TRANSMITTER = 0x0002;
    public final static int BIDIRECTION = RECEIVER | TRANSMITTER;
    
    /**
     * Socket types are compared whole with == or !=, not as flags, so PLINE (3) is not read as
     * SCBUS plus PIPE; only SCBUS is treated specially here.
     */
    public final static int SCBUS       = 0x0001;
    public final static int PIPE        = 0x0002;
    public final static int PLINE       = 0x0003;
    
    /*
    **  Instance Members
    */
    
    private Vector transmitters = new Vector();
    /**
     * transmitters (above) and receivers hold every resource routed in the receive and transmit
     * legs, without duplicates and in first-added order, until unroute or releaseResources removes
     * them. They outlive holdConnection so the routes can be resumed.
     */
    private Vector receivers    = new Vector();
    
    /**
     * The resource this socket currently receives from; null after holdConnection, unroute or a
     * failed rollback.
     */
    private Resource transmitter;
    /**
     * The resource currently receiving from this socket; recorder resources are added to receivers
     * but never stored here.
     */
    private Resource receiver;
    
    /*
    **  Abstract Methods
    */
    
    protected abstract int getSocketType();
    
    /**
     * Implementations make or break the hardware connection for one leg against socket rs and
     * report success; the bookkeeping in route and unroute changes only after a true result.
     */
    protected abstract boolean routeTransmitter( RouteSocket rs );
    
    protected abstract boolean routeReceiver( RouteSocket rs );
    
    /**
     * unrouteTransmitter is also called for sockets that are not the current receiver's, because
     * extra transmit routes such as recorders can stay live.
     */
    protected abstract boolean unrouteTransmitter( RouteSocket rs );
    
    protected abstract boolean unrouteReceiver( RouteSocket rs );
    
    /*
    **  Instance Methods
    */
    
    /**
     Route socket to a resource
     
     @param rc resource to route
     @param direction route options
     @return true if route success
     */
    
    public boolean route( Resource rc, int direction )
    {
        // Hardware calls act on the resource's socket, so two resources sharing one socket count
        // as the same route.
        RouteSocket rs = rc.getRouteSocket();
        boolean txRouted = false;
        
        ResourceStore.toLog( this + " ROUTE TO "+ rc + 
            " mode=" + direction +
            " transmitter=" + transmitter +
            " receiver=" + receiver +
            " socket=" + rs +
            " transmitters=" + transmitters +
            " receivers=" + receivers
        );
        
        // Receive leg: make rc the resource this socket listens to.
        if ( ( direction & RECEIVER ) != 0 ) 
        {
            if ( rc != transmitter )
            {
                if ( transmitter != null ) 
                {
                    // If rc shares the current transmitter's socket, the receive path already
                    // exists, so no hardware call is made and neither transmitter nor transmitters
                    // changes.
                    txRouted = ( rs == transmitter.getRouteSocket() );
                    
                    if ( ! txRouted ) 
                    {
                        // The old receive route is dropped first; if that fails nothing has
                        // changed yet and the whole call fails.
                        if ( ! unrouteReceiver( transmitter.getRouteSocket() ) )
                        {
                            return false;
                        }
                    }
                }
                
                if ( ! txRouted ) 
                {
                    if ( ! routeReceiver( rs ) ) 
                    {
                        // Rollback tries to reconnect the old transmitter; if that also fails the
                        // field is cleared so it does not claim a route that no longer exists,
                        // though the resource stays in transmitters.
                        if ( transmitter != null && 
                            ! routeReceiver( transmitter.getRouteSocket() )
                        ) {
                            transmitter = null;
                        }
                        return false;
                    }
                    if ( ! transmitters.contains( rc ) ) 
                    {
                        transmitters.addElement( rc );
                    }
                    transmitter = rc;
                    // Marks that this call made (or found) the receive leg, so a later transmit
                    // failure can undo it; when rc was already the transmitter this stays false
                    // and nothing is undone.
                    txRouted = true;
                }
            } 
        }
        
        // Transmit leg: make rc listen to this socket.
        if ( ( direction & TRANSMITTER ) != 0 ) 
        {
            if ( rc != receiver ) 
            {
                if ( receiver != null ) 
                {
                    // The same socket already carries this transmit route, so the call succeeds at
                    // once and skips the success log.
                    if ( rs == receiver.getRouteSocket() )
                    {
                        return true;
                    } 
                    else
                    if ( rs.getSocketType() != SCBUS && 
                        !( rc instanceof RecorderResource ) 
                    ) {
                         // On SCBUS sockets, and for recorders, the old transmit route is kept so
                         // several listeners share this socket's output. Otherwise it is dropped
                         // before the new one is made, and a failure here also undoes this call's
                         // receive leg.
                         if ( !unrouteTransmitter( receiver.getRouteSocket() ) )
                        {
                            if ( txRouted ) 
                            {
                                unroute( rc, RECEIVER );
                            }
                            return false;
                        }
                    }
                }
                // Same rollback as the receive leg: reconnect the old receiver or clear it, then
                // undo any receive leg made by this call.
                if ( ! routeTransmitter( rs ) ) 
                {
                    if ( receiver != null && 
                        ! routeTransmitter( receiver.getRouteSocket() )
                    ) {
                        receiver = null;
                    }
                    if ( txRouted ) 
                    {
                        unroute( rc, RECEIVER );
                    }
                    return false;
                }
                if ( ! receivers.contains( rc ) ) 
                {
                    receivers.addElement( rc );
                }
                // A recorder joins as an extra listener without replacing the current receiver.
                // isRouted(recorder, TRANSMITTER) therefore stays false, and a later route to
                // another resource drops the receiver's route but not the recorder's.
                if ( ! ( rc instanceof RecorderResource ) ) 
                {
                    receiver = rc;
                }
            }
        }
        
        ResourceStore.toLog( this + " ROUTED TO " + rc + 
            " transmitter=" + transmitter +
            " receiver=" + receiver +
            " OK"
        );
        return true;
    }
    
    /**
     * Undoes the receive leg, then the transmit leg. If the transmit call fails, the receive leg
     * stays undone, so false can mean a partial teardown.
     */
    public boolean unroute( Resource rc, int direction )
    {
        RouteSocket rs = rc.getRouteSocket();
        boolean result = true;
        
        ResourceStore.toLog( this +  " UNROUTE FROM " + rc.getName() + 
            " mode=" + direction +
            " transmitter=" + transmitter +
            " receiver=" + receiver
        );
        
        if ( ( direction & RECEIVER ) != 0 ) 
        {
            // Only the current transmitter has a live receive route; any other listed resource is
            // just removed from the history.
            if ( rc == transmitter ) 
            {
                if ( ! unrouteReceiver( rs ) ) 
                {
                    return false;
                }
                transmitter = null;
            }
            transmitters.removeElement( rc );
        }
        if ( ( direction & TRANSMITTER ) != 0 )  
        {
            // Called whether or not rc is the current receiver, since recorders and SCBUS fan-out
            // keep transmit routes to resources other than the receiver.
            if ( ! unrouteTransmitter( rs ) ) 
            {
                return false;
            }
            if ( rc == receiver ) 
            {
                receiver = null;
            }
            receivers.removeElement( rc );
        }
        ResourceStore.toLog( this +  " UNROUTED FROM " + rc.getName() + 
            " transmitter=" + transmitter +
            " receiver=" + receiver +
            " OK"
        );
        return true;
    }
    
    /**
     * True only when rc is the current resource for every requested leg; direction 0 always gives
     * true.
     */
    public boolean isRouted( Resource rc, int direction ) 
    {
        if ( ( direction & RECEIVER ) != 0 && rc != transmitter ) 
        {
            return false;
        }
        return ( ( direction & TRANSMITTER ) == 0 || rc ==receiver );
    }
    
    public boolean holdConnection() 
    {
        return holdConnection( BIDIRECTION );
    }
    
    /**
     * Drops the live routes but leaves both lists intact for resumeConnection. Each field is
     * cleared only after its unroute succeeds, and a failing receive unroute returns before the
     * transmit leg is tried.
     */
    public boolean holdConnection( int direction ) 
    {
        if ( ( direction & RECEIVER ) != 0 && transmitter != null ) 
        {
            if ( ! unrouteReceiver( transmitter.getRouteSocket() ) ) 
            {
                return false;
            }
            transmitter = null;
        }
        if ( ( direction & TRANSMITTER ) != 0 && receiver != null ) 
        { 
            if ( ! unrouteTransmitter( receiver.getRouteSocket() ) ) 
            {
                return false;
            }
            receiver = null;
        }
        return true;
    }
    
    public boolean resumeConnection() 
    {
        return resumeConnection( BIDIRECTION );
    }
    
    /**
     * Re-routes to the last entry of each list, which is the resource most recently added for the
     * first time, not necessarily the one routed last. After routing A, B, then A again,
     * transmitters is [A, B], so B is restored.
     */
    public boolean resumeConnection( int direction ) 
    {
        if ( ( direction & RECEIVER ) != 0 && 
            ! transmitters.isEmpty() && 
            ! route( (Resource)transmitters.lastElement(), RECEIVER ) 
        ) {
            return false;
        }
        if ( ( direction & TRANSMITTER ) != 0 && 
            ! receivers.isEmpty() && 
            ! route( (Resource)receivers.lastElement(), TRANSMITTER ) 
        ) { 
            return false;
        }
        return true;
    }
    
    public boolean resumeConnection( Resource rc )
    {
        return resumeConnection( rc, BIDIRECTION );
    }
    
    /**
     * Restores rc only if it is listed for that leg (matched with equals) and not already current;
     * an unlisted rc is skipped and still counts as success.
     */
    public boolean resumeConnection( Resource rc, int direction ) 
    {
        if ( ( direction & RECEIVER ) != 0 && rc != transmitter ) 
        {
            for ( int i = 0; i < transmitters.size(); i++ )
            {
                if ( rc.equals( (Resource)transmitters.elementAt( i ) ) ) 
                {
                    if ( ! route( rc, RECEIVER ) ) 
                    {
                        return false;
                    }
                    break;
                }
            }
        }
        if ( ( direction & TRANSMITTER ) != 0 && rc != receiver ) 
        { 
            for ( int i = 0; i < receivers.size(); i++ )
            {
                if ( rc.equals( (Resource)receivers.elementAt( i ) ) ) 
                {
                    if ( ! route( rc, TRANSMITTER ) ) 
                    {
                        return false;
                    }
                    break;
                }
            }
        }
        return true;
    }

    public Resource findResource( int resourceType )
    {
        return findResource( resourceType, BIDIRECTION );
    }
    
    /**
     * Returns the first listed resource whose type shares any bit with resourceType, searching
     * transmitters before receivers and locking each Vector while scanning it. It only reports and
     * does not route or seize. With direction TRANSMITTER, only receivers is searched.
     */
    public Resource findResource( int resourceType, int direction ) 
    {
        if ( ( direction & RECEIVER ) != 0 )
        {
            synchronized( transmitters )
            {
                for ( int i = 0; i < transmitters.size(); i++ )
                {
                    Resource rc = (Resource)transmitters.elementAt( i );
                    if ( ( rc.getType() & resourceType ) != 0 ) 
                    {
                        return rc;
                    }
                }
            }
        }
        if ( ( direction & TRANSMITTER ) != 0 ) 
        {
            synchronized( receivers )
            {
                for ( int i = 0; i < receivers.size(); i++ )
                {
                    Resource rc = (Resource)receivers.elementAt( i );
                    if ( ( rc.getType() & resourceType ) != 0 ) 
                    {
                        return rc;
                    }
                }
            }
        }
        else
        {
            return null;
        }
        return null;
    }
    
    /**
     * Scans a pool for a resource of matching type and the same socket type, then seizes and
     * routes it. A seized resource whose route fails is released before the scan goes on, so a
     * null result leaves nothing seized by this call.
     */
    public Resource findResource( 
        Vector resources, 
        int resourceType, 
        int direction 
    ) {
        Resource rc = null;
        
        for ( int i = 0; i < resources.size(); i++ ) 
        {
            rc = (Resource)resources.elementAt( i );
            
            if ( ( rc.getType() & resourceType ) != 0 && isRoutable( rc ) ) 
            {
                if ( rc.seize() ) 
                {
                    if ( route( rc, direction ) ) 
                    {
                        return rc;
                    } 
                    else
                    {
                        rc.release();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Prefers resources already listed on this socket and returns the first one that route
     * accepts. The current transmitter or receiver is re-routed only when the lowest bit of its
     * type is clear; otherwise it is skipped.
     */
    public Resource attachResource( int resourceType, int direction )
        
    {
        Resource rc = null;
        
        for ( int i = 0; i < transmitters.size(); i++ ) 
        {
            rc = (Resource)transmitters.elementAt( i );
            if ( ( rc.getType() & resourceType ) != 0 ) 
            {
                if ( rc == transmitter ) 
                {
                    if ( ( rc.getType() & 1 ) == 0 &&
                        route( rc, direction )
                    ) {
                        return rc;
                    }
                } 
                else
                {
                    if ( route( rc, direction ) ) 
                    {
                        return rc;
                    }
                }
            }
        }
        
        for ( int i = 0; i < receivers.size(); i++ ) 
        {
            rc = (Resource)receivers.elementAt( i );
            if ( ( rc.getType() & resourceType ) != 0 ) 
            {
                if ( rc == receiver ) 
                {
                    if ( ( rc.getType() & 1 ) == 0 &&
                        route( rc, direction )
                    ) {
                        return rc;
                    }
                } 
                else 
                {
                    if ( route( rc, direction ) ) 
                    {
                        return rc;
                    }
                }
            }
        }
        
        // Nothing listed could be routed, so a fresh resource is taken from the shared pool.
        return findResource( 
            ResourceManager.getResources(), 
            resourceType, 
            direction 
        );
    }

    /**
     * With all set, every listed resource that is not a Port is unrouted, removed and released,
     * ignoring unroute results. A resource in both lists is released once: in the transmitters
     * pass it is still in receivers and is kept, and the receivers pass then finds it gone from
     * transmitters and releases it.
     */
    public void releaseResources( boolean all ) 
    {
        Resource rc;
        
        if ( all ) 
        {
            synchronized( transmitters )
            {
                Enumeration i = ( (Vector)transmitters.clone() ).elements();
                while ( i.hasMoreElements() ) 
                {
                    rc = (Resource)i.nextElement();
                    if ( ! ( rc instanceof Port ) ) 
                    {
                        if ( rc == transmitter ) 
                        {
                            unrouteReceiver( rc.getRouteSocket() );
                            transmitter = null;
                        }
                        transmitters.removeElement( rc );
                        if ( ! receivers.contains( rc ) ) 
                        {
                            rc.release();
                        }
                    }
                }
            }
            synchronized( receivers )
            {
                Enumeration i = ( (Vector)receivers.clone() ).elements();
                while ( i.hasMoreElements() ) 
                {
                    rc = (Resource)i.nextElement();
                    if ( ! ( rc instanceof Port ) ) 
                    {
                        // Every listed receiver is unrouted, not just the current one, since extra
                        // transmit routes may still be live.
                        unrouteTransmitter( rc.getRouteSocket() );
                        if ( rc == receiver ) 
                        {
                            receiver = null;
                        }
                        receivers.removeElement( rc );
                        if ( ! transmitters.contains( rc ) ) 
                        {
                            rc.release();
                        }
                    }
                }
            }
        }
        else 
        {
            // Without all, only the current pair is released; Port and PipeSocket resources stay
            // routed and listed.
            if ( transmitter != null && 
                ! ( transmitter instanceof Port ) && 
                ! ( transmitter instanceof PipeSocket )
            ) {
                // When one resource is both transmitter and receiver, it is released only once, in
                // the receiver step below.
                rc = transmitter;
                unrouteReceiver( rc.getRouteSocket() );
                transmitters.removeElement( rc );
                transmitter = null;
                if ( receiver != rc )   // release if not receiver
                {
                    rc.release();
                }
            }
            if ( receiver != null && 
                ! ( receiver instanceof Port ) && 
                ! ( receiver instanceof PipeSocket )
            ) {
                rc = receiver;
                unrouteTransmitter( rc.getRouteSocket() );
                receivers.removeElement( rc );
                if ( rc == receiver ) 
                {
                    receiver = null;
                }
                rc.release();
            }
        }
    }    

    /*
    **  Accessors
    */
    
    public boolean isRoutable( Resource rc ) 
    {
        // Routes are only made between sockets of the same type; a resource without a socket is
        // never routable.
        RouteSocket rs = rc.getRouteSocket();
        return (    
            rs != null && 
            this.getSocketType() == rs.getSocketType()
        );
    }
    
    public Resource getReceiver() 
    { 
        return receiver; 
    }
    
    public Resource getTransmitter() 
    {
        return transmitter; 
    }
    
    /**
     * Both getters return the fields themselves, so changes made by callers alter this socket's
     * resume and release history.
     */
    public Vector getReceivers() 
    {
        return receivers; 
    }
    
    public Vector getTransmitters() 
    {
        return transmitters; 
    }
    
    /**
     * Shared by all sockets and subclasses; formats a time of day as hours, minutes, seconds and
     * milliseconds.
     */
    protected static final SimpleDateFormat sdf = 
        new java.text.SimpleDateFormat( "HH:mm:ss.SSS" );
}
