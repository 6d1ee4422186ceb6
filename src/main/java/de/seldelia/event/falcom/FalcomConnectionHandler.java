package de.seldelia.event.falcom;

import de.seldelia.datasync.ejb.TaskExecutionFacadeLocal;
import de.seldelia.datasync.ejb.TaskManagementFacadeLocal;
import de.seldelia.event.falcom.model.FalcomEvent;
import de.seldelia.event.falcom.model.FalcomProtocolException;
import de.seldelia.event.falcom.model.IdentificationSequence;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.event.util.raw.tcp.ConnectionClosedException;
import de.seldelia.event.util.raw.tcp.TokenizerInputStream;
import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.wwt.datamodel.unit.model.UnitModel;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.UseUserAdminFacadeLocal;
import de.seldelia.wwt.logic.ejb.dataOut.useradministration.useuser.unituser.UnitUserLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.facade.UnitFacadeLocal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles the falcom devices connection and processes the sync command execution
 * 	and command response.
 * 
 *
 */
public class FalcomConnectionHandler extends AbstractTCPConnectionHandler implements FalcomCommandSender {
	
	 private final static Log log = LogFactory.getLog(FalcomConnectionHandler.class);
	 private final static long WAIT_FOR_NEXT_PACKET_SLEEP_TIME_MS = 100;
	 
	 private final MutableBoolean atCommandSend = new MutableBoolean();//sending command
	 private final MutableBoolean confCommandSend = new MutableBoolean(); 
	 private final MutableBoolean messageFromMbean = new MutableBoolean(false);
	
	
	private static final int MAX_TCP_READ_LOOPS = 3000;
	private int totalBytes = 0;
	private String eventMessage = null;	
    

	
    private final static ScriptLoader<EventParser> eventParserScriptLoader = new ScriptLoader<>("FalcomConnectionHandler", FalcomConnectionHandler.class.getClassLoader());
    IdentificationSequence idSequence;
    final static int BUFFER_SIZE = MAX_TCP_READ_LOOPS;
    byte[] buffer = new byte[BUFFER_SIZE];
    
    private int eventIndex;
    
    private final TaskExecutionFacadeLocal executionFacade;
    private final TaskManagementFacadeLocal managementFacade;
    private final EFMMonitoringFacadeLocal efmMonitoringFacade; 
    private UnitUserLocal unitUser;
    private UnitFacadeLocal unitFacade;
    private UseUserAdminFacadeLocal useUserAdminFacade;
    private final FalcomUpdateUtil updateUtil;
    private final FalcomACLUpdateUtil aclUpdateUtil;
    UnitModel aclUnitModel;
    List<FalcomEvent> tempMessageBuffer = new ArrayList<FalcomEvent>();
    String IMEI = null;
    
    private String regexRule = "<[a-zA-Z]{2,}\\.[a-zA-Z]{2,}(.*)>";
    
    private String DEFAULT_REGEXRULE = "<[a-zA-Z]{2,}\\.[a-zA-Z]{2,}(.*)>";
    
	 private boolean notStandardEvent = false;
    
    private static final String PARSE_ENTRY_POINT = "infoman.event.falcom.parseEvent";

    /**
     * Creates a new event handler
     */
    @SuppressWarnings("unchecked")
    public FalcomConnectionHandler() {
        super(null, log);
        // init ejb lookups
        try {
            InitialContext context = new InitialContext();
            executionFacade = (TaskExecutionFacadeLocal) context.lookup("datasync/TaskExecutionFacade/local");
            managementFacade = (TaskManagementFacadeLocal) context.lookup("datasync/TaskManagementFacade/local");
            efmMonitoringFacade = (EFMMonitoringFacadeLocal) context.lookup("rts/EFMMonitoringFacade/local");
            super.setEFMMonitoringFacade(efmMonitoringFacade);
            unitUser = (UnitUserLocal) context.lookup("rts/UnitUser/local");
            unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
            useUserAdminFacade = (UseUserAdminFacadeLocal) context.lookup("rts/UseUserAdminFacade/local");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        updateUtil = new FalcomUpdateUtil(this, executionFacade, managementFacade, efmMonitoringFacade);
        aclUpdateUtil = new FalcomACLUpdateUtil(this, efmMonitoringFacade, unitUser, unitFacade, useUserAdminFacade);
    }
    
    

    @Override
    protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
        List<Long> unitIds = getUnitFacade().findByIMEI(getIdentification()); //getIdentification() here is the idSequence that comes from the device
        metaInfo.put("efm.unitIds", unitIds);  // these are the real unit ID's 
		
    }

    @Override
    protected UnitFacadeLocal getUnitFacade() {
        return unitFacade;
    }
    
  

    @Override
    protected void processData() throws IOException {
    	  aclUpdateUtil.setUpdateInProgress(false);		    	  
    	  updateUtil.setUpdateInProgress(false);
    	 
        eventIndex = 0;
        log.trace(getLogIdentification() + ": worker started processData, devuser");
        //check if read function is not reading IdentificationSequence
      try {
       try{ 
    	regexRule = String.valueOf(new ConfigurationClient().getParameter("de.quantum.falcom.regexRule",DEFAULT_REGEXRULE));
       }catch (Exception e) {
    	   log.warn(e);
	}
         idSequence = this.readIdentificationSequence();
         //when problems occur with the device, e.g. by modifying IMEI - corrupt data is coming
         //below code line will validate whether received packet is correct or corrupt 
         if(!idSequence.getPartOfIMEI().matches("(.*)[0-9]{15}(.*)"))
         {
        	 FalcomConnectionHandler.this.readCorruptPacket();
        	 //read again
        	 log.trace("Falcom: Sending ACK");
        	 //write ACK only
         	 	 out.write("A".getBytes());
         	 	 out.flush();				
					trafficCounterAddPacket();
                log.trace(getLogIdentification() + ": ACK Sending Complete");
        	int lLoop = 0;
         do {
        	 idSequence = this.readIdentificationSequence();
        	lLoop +=1;
         }while (!idSequence.getPartOfIMEI().matches("(.*)[0-9]{15}(.*)") && lLoop <10 );
         //if it still didn't get clean packet
         if(!idSequence.getPartOfIMEI().matches("(.*)[0-9]{15}(.*)") && lLoop >=10)
         {
        	 log.error(getLogIdentification() + " unparsable idSequence");
        	 throw new ConnectionClosedException("Event data is null connection is closed from the client");
         }
         }
        }
        catch (FalcomProtocolException ex) {
            log.error(getLogIdentification() + " unparsable idSequence", ex);
            throw new IOException(ex);
        }
        setIdentification(idSequence.getPartOfIMEI());
       //checking if IMEI is blocked
        checkForBlockedDevice();
        FalcomEvent falcomEvent;
        try {
            while ((falcomEvent = this.readEvent()) != null) {
            	 falcomEvent.setIdSequence(idSequence);
                eventIndex += 1;
                eventMessage = falcomEvent.getData();
                long eventReceiveTime =  System.currentTimeMillis();
                if (log.isTraceEnabled()) {
                    log.trace(getLogIdentification()  + " readEvent " + "[" + eventIndex + "]" + ": " + falcomEvent);
                }
                if(falcomEvent.getData() == null  ) {
                	log.error("event data is null...");
                	throw new ConnectionClosedException("Event data is null connection is closed from the client");
                }
                // check if this is the last event message
                if (falcomEvent.getMsgCode() == 9) {
                    log.info("Message to follow....");
                    continue;
                }
              
                //Messages from the MessageBuffer
                if(falcomEvent.getMsgCode() == 10)
                {
                	tempMessageBuffer.clear();
                	eventMessage = falcomEvent.getData();
                }
                //ACL SET commands Response Handling  
                if(eventMessage.contains("SYS.WhiteList.Set") || eventMessage.contains("SYS.WhiteList.Clear")) {  //Response from command only will be handled here
                	log.debug("ACL Command Response from Unit, Handle command Response"  ); 
                	atCommandSend.setValue(false);
                	//Command Send from EFMMonitoring EJB
                	if(messageFromMbean.booleanValue()) {                		
                		//Do NOTHING.. handled from EFMinterfaceMBEAN
                	log.debug("ACL command sent from JMX-Console, Do nothing"  );
                	messageFromMbean.setValue(false);
                		continue;
                	}	                	
                	//ACL Command sent from Agent
                	aclUpdateUtil.handleCommandResponse(falcomEvent);
                	continue;
				}
                
                //CNF commands Response Handling  
                
                if(eventMessage.contains("CNF.Set") || notStandardEvent) {  //Response from command only will be handled here
                	log.debug("Configuration Command Response from Unit, Hanlde Command Response"  ); 
                	confCommandSend.setValue(false);
                	atCommandSend.setValue(false);                	
                	//Command Send from EFMMonitoring EJB
                	if(messageFromMbean.booleanValue()) {                		
                		//Do NOTHING.. handled from EFMinterfaceMBEAN
                	log.debug("Confifguration command sent from JMX-Console, Do nothing"  );
                	messageFromMbean.setValue(false);
                		continue;
                	}	                	
                	//Command Send from Agent
                	updateUtil.handleCommandResponse(falcomEvent);
                	continue;
				}
                //Discard the SYS command response from DataSyncjob sending
                if(eventMessage.contains("SYS")) {                	
                	log.debug("Received response for the command sent earlier: " + eventMessage); 
                	continue;
                }
                 //this is the actual data (normal event) from the unit
                 RawEventResponse rawEventResponse = this.handleRawEvent(falcomEvent, eventReceiveTime, null);               
                 //ACK, pending MBean message and data sync handling
                 this.writeDataAcceptResponse(falcomEvent, rawEventResponse);
                 continue;
            }
        } catch (FalcomProtocolException ex) {
            log.error(getLogIdentification() + " readEvent", ex);
            throw new IOException(ex);
        } catch (ConnectionClosedException ex) {
        	logTimeoutException(ex);
		} catch (SocketException ex) {
			logTimeoutException(ex);
		} catch (SocketTimeoutException ex) {
			logTimeoutException(ex);
		}
    }

     
      
 
 
	public void readCorruptPacket() throws IOException,FalcomProtocolException {
		int                  readLoopCounter     =  0;
		int                  index               =  0;
		byte[]               buf                 =  new byte [BUFFER_SIZE];
		int                   c;         
		//only 0x3e irrespecitve of falcomx10 or falcom
		int delimiter = Integer.decode("0x3e");
		String eventbuff=null;
		do {
			c =  in.read();
			if(c>-1) {
				buf[index] =  (byte)c;
				index++;			 
			}
			readLoopCounter++;
			if(readLoopCounter >= MAX_TCP_READ_LOOPS || index >= buf.length){
				log.trace("Falcom: MAX TCP Loop reached, exiting ");
				break;
			}			
		} while (    	
				(c != delimiter)
				&&
				c> -1);	
		int dataLength = index;//index is started from zero
		eventbuff    = new String(buf, 0, dataLength);		
		
		log.trace("Falcom: Total Data Size Read : " + dataLength+"\n");
		log.trace("Falcom: Data--> \n" + eventbuff+"\n");
	}
 

	private IdentificationSequence readIdentificationSequence() throws IOException, FalcomProtocolException {
		TokenizerInputStream tokenizerInputStream = new TokenizerInputStream(in);
		totalBytes = tokenizerInputStream.readUntil(buffer, 0,32);
		log.trace(getLogIdentification() + ": header size read -->  " + totalBytes);
        String strIdSquence = new String(buffer, 0, totalBytes);
        log.trace(getLogIdentification() + ": Header Data --> \n" + strIdSquence+"\n");        
        String[] strIdSquencelines = strIdSquence.split("\\r?\\n");
        for (int i = 0; i < strIdSquencelines.length; i++) {
            if(strIdSquencelines[i].matches("(.*)[0-9]{15}(.*)"))
            {
            	strIdSquence = strIdSquencelines[i];
            }
		}
        log.trace(getLogIdentification() + ": After header read IMEI =  " + strIdSquence);
        return IdentificationSequence.parse(strIdSquence);
	}

	private FalcomEvent readEvent() throws IOException,FalcomProtocolException {
		int                  readLoopCounter     =  0;
		boolean init = true;
		int                  index               =  0;
		byte[]               buf                 =  new byte [BUFFER_SIZE];
		int                   c;  
		//only 0x3e irrespecitve of falcomx10 or falcom
		int delimiter = Integer.decode("0x3e");
		String eventbuff=null;
		notStandardEvent = false;
		do {
			c =  in.read();
			if(c>-1) {
				buf[index] =  (byte)c;
				index++;			 
			}
			readLoopCounter++;
			if(c == delimiter && init){
				init = false;
				String lline  = new String(buf, 0, index);
				
				//matching the regex
				Pattern p = Pattern.compile(regexRule);
				Matcher m = p.matcher(lline);
				if (m.find()) {		            
					notStandardEvent = true;//this is custom handling like Bluetooth
					if (index < buf.length) {
						c =  in.read();
						buf[index] =  (byte)c;
						index++;
						readLoopCounter++;
					}
				}
			}
			if(readLoopCounter >= MAX_TCP_READ_LOOPS || index >= buf.length){
				log.trace(getLogIdentification() + "Falcom: MAX TCP Loop reached, exiting ");
				break;
			}			
		} while (    	
				(c != delimiter)
				&&
				c> -1);	
		int dataLength = index;//index is started from zero
		eventbuff    = new String(buf, 0, dataLength);
		if(dataLength > 0){
			//this IMEI should be deviceID, the one from IMEI sent by the device will be ignored
			IMEI = getIdentification();
				if(notStandardEvent)
				log.info(getLogIdentification() + ": Data: \n" + eventbuff+"\n");
				//Do not worry about ACL -- it is constriant of implementation that we only deliver AuthData included command as "SYS.WhiteList.Set" or "CNF.set" 
				//it will report unknown or failure in falcom unit       
	            if(eventbuff.contains("SYS.WhiteList.Set") || eventbuff.contains("SYS.WhiteList.Clear") || eventbuff.contains("CNF.Set") ||
	            		eventbuff.contains("SYS.CAN") || eventbuff.contains("SYS") || eventbuff.contains("CNF") || notStandardEvent ) {
	            		FalcomEvent mockEvent = new FalcomEvent();
	            		mockEvent.setMsgId(2);
	            		mockEvent.setMsgCode(10);
	            		mockEvent.setData(eventbuff);
	            		 //TODO FOR now this is it , later we have to deal with IdSequence
	            		mockEvent.setMetaReceiveTime(System.currentTimeMillis());
		            	mockEvent.setDeviceId(IMEI);//this is the source id
		            	tempMessageBuffer.add(mockEvent);
		            	return mockEvent;
	            }
		}
		if(dataLength < 10)
		{
			log.error("event data too short");
		}
		
	  return  FalcomEvent.parse(eventbuff,System.currentTimeMillis());
	}
	
	   /**
     * Writes an ACK byte to the stream
     * @throws IOException if an I/O error occurs
     */
    private void writeACKOnly() throws IOException {
        log.trace(getLogIdentification() +  ": Sending ACK");
        out.write("A".getBytes());
        out.flush();
        trafficCounterAddPacket();
        log.trace(getLogIdentification()  + ": ACK Sending Complete");
    }
    
     
    /**
     * Writes a ACK byte to the stream plus a response
     * @throws IOException if an I/O error occurs
     */
    private void writeDataAcceptResponse(FalcomEvent falcomEvent, RawEventResponse rawEventResponse) throws IOException {
    	//This is where datasync job from agent will be executed
    	log.trace(getLogIdentification() +  ": Sending ACK");
    	out.write("A".getBytes());
    	out.flush();
    	trafficCounterAddPacket();
    	log.trace(getLogIdentification()  + ": ACK Sending Complete");
    	
    	String id = idSequence.getPartOfIMEI();
		if(!aclUpdateUtil.isUpdateInProgress()){ 
    		byte[] message =  super.getEventInterfaceMBean().getAndClearMessage( id );					
    		if( message != null ) {
    			sendCommand( new String( message ) , "MBean");
    			//this is a hack
    			  messageFromMbean.setValue(true);
    		}
    	} 
		log.trace("Handling DataSyncJob.."); 
    	log.trace("rawEventResponse: " + rawEventResponse.toString()+"  atCommandSend: "+atCommandSend);    
    	handleDataSyncJob( rawEventResponse, atCommandSend );
    }
    
	protected void handleDataSyncJob( RawEventResponse rawEventResponse, MutableBoolean atCommandSend ) throws IOException {
    	boolean DataSyncAvailable = false;  
    	EventPayload eventPayload = null;	 	
    	boolean ACLUpdateNecessery = false;
    	byte[] dsyncPayload = null;
    	byte[] aclPayload = null;
    	//iterate over all event responses of the RawEventResponse and collect DSYNC and ACL payloads
		if(rawEventResponse != null && rawEventResponse.getEventResponses() != null)
		{
			log.debug("Size of raw event response is "+rawEventResponse.getEventResponses().size());
			//Handling for DataSync command sending
			Iterator <EventResponse> iterator = rawEventResponse.getEventResponses().iterator();
            while( iterator.hasNext( ) ){        
               EventResponse resp = iterator.next( );
                //get the event type              
                Iterator<EventPayload> eventP =  resp.getPayloads().iterator();
                while (eventP.hasNext()) {          
                	
					eventPayload = eventP.next();
					log.debug("Event Payload available : "+eventPayload.getName());
					 if(eventPayload.getName().contains("DSYNC") ){//depends on dsync object TODO comparing strings..hardcore
		                	DataSyncAvailable = true;
		            		 dsyncPayload = eventPayload.getPayload();
		            	} 
		                else if(eventPayload.getName().contains("ACLUpdate")) {			                	
		                	ACLUpdateNecessery =true;
		                	aclPayload = eventPayload.getPayload();
		                }  
					}
               
               }    
			log.debug("Is DataSyncAvailable "+DataSyncAvailable +" IS ACL Payload Available " +ACLUpdateNecessery );
			log.debug("DataSync Progress Status " + updateUtil.isUpdateInProgress());
			log.debug("ACL Progress Status " + aclUpdateUtil.isUpdateInProgress());
            if( DataSyncAvailable && !updateUtil.isUpdateInProgress() && !aclUpdateUtil.isUpdateInProgress()) 
            {
            	//DataSync
                Properties props = new Properties();
            	ByteArrayInputStream bis = new ByteArrayInputStream(dsyncPayload);
            	props.load(bis);         	
            	updateUtil.setIMEI(this.getIdentification());
            	updateUtil.anounceUpdate(props);
            }
			//Handling for ACL payload
            else if(ACLUpdateNecessery && !aclUpdateUtil.isUpdateInProgress()) {
				//important asset  is   IMEI --> Object
            	aclUpdateUtil.setIMEI(this.getIdentification());
            	aclUpdateUtil.announceUpdate(aclPayload, rawEventResponse);
			}else
			{
            	log.debug("Update In progress or Payload not available");
			} 
			
		}else
		{
			log.trace("raw event response or raw event response.getEventResponses is null .. Returning");
		}
	}
    
    
    /**
     * Returns the length in bytes as an int. If this value is larger than {@link Integer#MAX_VALUE}
     * a {@link FalcomProtocolException} is thrown.
     * 
     * @param dataLength length of the packet
     * @throws FalcomProtocolException
     */
    protected int checkDataLength(long dataLength) throws FalcomProtocolException {
        if(dataLength > Integer.MAX_VALUE)                                                            {
            throw new FalcomProtocolException("packets with a length more then " + Integer.MAX_VALUE + " are not supported");
        }
        return (int)dataLength;
    }

   
    @Override
    protected String getParseEntryPoint() {
        return PARSE_ENTRY_POINT;
    }

    @Override
    protected ScriptLoader<EventParser> getParseEntryPointLoader() {
        return eventParserScriptLoader;
    }
    
    @Override
    protected Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
        Properties easyInstallEvent = new Properties();
        return easyInstallEvent;
    }

	 
	@Override
	public void sendCommand(String command, String logMsgPrefix)
			throws IOException 
	{
		  log.warn("sendCommand: ("+logMsgPrefix+") " + getIdentification() + ": send '" +  command  + "'");
	      out.write(command.getBytes());
	      out.write("\r\n".getBytes());
	      out.flush();
	      atCommandSend.setValue(true);
	      trafficCounterAddPacket();	       
	}
}
