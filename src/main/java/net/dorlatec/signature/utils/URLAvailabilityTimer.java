package net.dorlatec.signature.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class URLAvailabilityTimer{

	public static int HTTP_URL_DELAY_TIME;
	
	
	/**
	 * Loads the time out once per class load; a missing config file or key stops class
	 * initialisation.
	 */
	static	//initialize query url delay time
	{
		try{
			Properties conf = new Properties();
			try (InputStream in = URLAvailabilityTimer.class.getResourceAsStream("/docsigner-config.properties"))
			{
				if (in == null)
					throw new IOException("/docsigner-config.properties not found");
				conf.load(in);
			}
			HTTP_URL_DELAY_TIME = Integer.valueOf(conf.getProperty("HTTP_URL_DELAY_TIME"));
			System.out.println("HTTP_URL_DELAY_TIME : " + HTTP_URL_DELAY_TIME);
		}
		catch(IOException exception)
		{
			System.out.println("fatal error . configuration file not found.");
			throw new RuntimeException("fatal error . configuration file not found.");
		}
	}

	/**
	 * check once per second, up to <b>HTTP_URL_DELAY_TIME</b> times, whether bytes are available.
	 * return true if some available bytes is acquired or return false if there is no available bytes until time out.
	 * @param in 
	 * @return whether bytes became available before the time out.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean available(InputStream in)throws IOException,InterruptedException
	{
		if(in.available()!=0)
			return true;
		
		// Polls once per second, so HTTP_URL_DELAY_TIME = 5 gives up after about 5 seconds without
		// data.
		for(int i=0;i<HTTP_URL_DELAY_TIME;i++)
		{
			Object tmp = new Object();
			// wait() needs the monitor it is called on; the fresh object is never notified, so it
			// acts as a one-second sleep.
			synchronized(tmp)//must be synchronized when wait is called
			{
				tmp.wait(1000);
			}
			
			if(in.available()!=0)
				return true;
		}

		if(in.available()!=0)
			return true;

		
		return false;
	}
}
