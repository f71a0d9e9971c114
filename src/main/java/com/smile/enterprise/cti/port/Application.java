/*
 * Defines the contract for an application that runs on a communication port. It receives init
 * parameters, a Driver, database connection details and output streams. execute then runs it,
 * resumeExecute and stopExecute control that run, and onExit ends it. Being Serializable and
 * Cloneable lets an implementation be serialized and, if it overrides clone, copied.
 */
package com.smile.enterprise.cti.port;

/**
 * Cloneable only marks the type and declares no clone method, so copying needs a public clone on
 * the implementing class.
 */
public interface Application extends java.io.Serializable, Cloneable {
/**
 * THIS INTERFACE DEFINES THE STANDARD SPECIFICATION FOR THE CALL-BACK APPLICATION
 * FOR COMMUNICATION APPLIANCES
 * THE INSTANCE OF THIS CLASS CREATES FOR THE COMMUNICATION OBJECT
 * WHICH REASERVING THE INCOMING CALL AND CALLS THE instance.execute
 */
    public static final String EXT = ".application";

    /**
     * These keys share the application. prefix; as plain strings they must match exactly wherever
     * they are looked up.
     */
    public static final String DEBUG = "application.debug";
    public static final String HOMEDIR = "application.homedir";
    public static final String MAXINSTANCES = "application.maxinstances";
/**
 * THIS METHOD RETURNS THE INSTANCE OF AN OBJECT THAT WERE CREATED
 * FROM THE CALLBACK APPLICATION ON COMMUNICATION OBJECT
 *
 */
    public Object getInstance();
/**
 * This methods returns the Application Driver Name
 *
 * @return java.lang.String
 */
    public String getName();
/**
 * This methods return information about this application
 *
 * @return java.lang.String
 */
    public String getAbout();

/**
 * This methods sets the initialization parameters for this application
 * from Hashtable ini
 */

    public void setInitParameters(java.util.Hashtable ini);
/**
 * This methods gets the initialization parameters from this application
 * to Hashtable ini
 */
    public java.util.Hashtable getInitParameters();

/**
 * THIS IS THE EXECUTED METHOD WITHIN THE CONTEXT OF THE COMMUNICATION PORT
 *
 */
    public int execute();
/**
 * This methods resume the execution of this thread by notifyng
 */
    public void resumeExecute();
/**
 * This methods stops the execution of this thread
 */
    public void stopExecute();

    /**
     * onExit takes nothing and returns nothing, so any result of cleanup must be kept by the
     * implementation itself.
     */
    public void onExit();

/**
 * This methods returns the connection information
  */
    public String getDbConnectionInfo();

/**
 * This methods sets the connection information
  */
    public void setDbConnectionInfo(String info) throws java.sql.SQLException;

/**
 * This methods returns the connection object of application
 */
    public java.sql.Connection getDbConnection() throws java.sql.SQLException;

/**
 * This methods sets the connection object to the application.
 */
    public void setDbConnection(java.sql.Connection con);
/**
 * This methods sets the Driver object of this application.
 */
    public void setDriver(Driver driver);
/**
 * These methods set the output streams of this application.
 */
    public void setStdOutputStream(java.io.OutputStream os);
    /**
     * Standard, error and debug output each get their own stream, and only the debug stream has a
     * getter.
     */
    public void setErrOutputStream(java.io.OutputStream os);
    public void setDbgOutputStream(java.io.OutputStream os);

    public java.io.OutputStream getDbgOutputStream();

/**
 * Sets the single initialization parameter
 */
    public void setInitParameter(String name, Object value);
/**
 * This methods gets the single initialization parameter from this application
 */
    public Object getInitParameter(String name);
}
