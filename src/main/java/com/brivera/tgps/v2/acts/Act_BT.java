/*
 * Activity with two modes, chosen by the static SendTrack. With SendTrack null it toggles a
 * Bluetooth RFCOMM listening service through OnOff and finishes at once, unless an enable request
 * is pending. With SendTrack set it lists bonded devices plus any reported by ACTION_FOUND
 * broadcasts. Tapping a device sends the track, written by Act_Tracks.SaveTrack, over RFCOMM from
 * a background thread and posts a step code to the static handler for display. The static bta and
 * bts are shared by the activity, OnOff and the accept thread; a non-null bta marks the service as
 * on in toggle mode.
 */
package com.brivera.tgps.v2.acts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.TRACK;
import com.brivera.tgps.v2.util.Func;
import com.brivera.tgps.v2.util.MyListItem;
import com.brivera.tgps.v2.util.MySimpleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class Act_BT extends ListActivity
{
	/**
	 * The well-known Serial Port Profile UUID, used both for listening and for connecting.
	 */
	public static UUID UUID_RFCOMM_GENERIC=java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Track to send; a non-null value switches the activity to device-list mode, and onDestroy
	 * resets it to null.
	 */
	public static TRACK SendTrack=null; 
	/**
	 * Adapter reference whose null state also acts as the on/off flag of the listening service,
	 * and in send mode as the sign that the devices are not yet loaded.
	 */
	public static BluetoothAdapter bta=null;
	/**
	 * Listening server socket, opened by On and closed by Off or after the first accepted
	 * connection.
	 */
	public static BluetoothServerSocket bts=null;
	
	
	
	
	
	
	@TargetApi(5)
	public static class OnOff
	{
		Activity context=null;
		 
		public OnOff(Activity c)
		{
			context=c;
		}
		
		
		
		
		
		
		/**
		 * Closing the server socket also makes a blocked accept in AT end with an IOException;
		 * both fields are then cleared so the next toggle starts over.
		 */
		public void Off()
		{
			try{
				if(bts!=null){
					bts.close();
				}
			}catch(Throwable th){}
			bts=null;
			bta=null;
			Func.Msg(context, context.getString(R.string.off));
		}
		
		
		
		/**
		 * Send-mode setup that fetches the adapter only when bta is null. If Bluetooth is off, it
		 * requests enabling and leaves BluetoothDevices unchanged until onActivityResult calls
		 * OnOut again; otherwise BluetoothDevices is replaced by the bonded devices.
		 */
		public void OnOut()
		{
			if(bta==null){
				bta=BluetoothAdapter.getDefaultAdapter();
				if(bta==null){
					Func.Fail(context);
				}else{
					if(bta.isEnabled()==false){
						Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}else{
						Set<BluetoothDevice> devs=bta.getBondedDevices();
						Iterator<BluetoothDevice> it=devs.iterator();
						BluetoothDevices.clear();
						while(it.hasNext()){
							BluetoothDevice btd=it.next();
							BluetoothDevices.add(btd);
						}
					}
				}
			}
		}
		
		
		/**
		 * A non-null bta means the service is already on, so only the message is shown. A null
		 * adapter fails, and a disabled one triggers the enable request while bta stays set. An
		 * enabled one opens the server socket and starts AT; an IOException there fails but leaves
		 * bta set.
		 */
		public void On()
		{
			if(bta!=null){
				Func.Msg(context, context.getString(R.string.on));
			}else{
				bta=BluetoothAdapter.getDefaultAdapter();
				if(bta==null){
					Func.Fail(context);
				}else{
					if(bta.isEnabled()==false){
						Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}else{
						Func.Msg(context, context.getString(R.string.on));
						try{
							bts=bta.listenUsingRfcommWithServiceRecord("Turbo GPS Bluetooth Service", UUID_RFCOMM_GENERIC); 
							new Thread(new AT()).start();
						}catch(IOException e){ 
							Func.Fail(context);
						}
					}
				}
			}
		}
		
		
		// Waits for one incoming connection, then closes the server socket
		public class AT implements Runnable
		{
            @Override
            public void run() {
            	// Once a connection is accepted, both fields are cleared so the next toggle starts
            	// a new listener. An IOException, which is also raised when Off closes bts, ends
            	// the thread silently.
            	if(bts!=null){
	            	try{
	            		BluetoothSocket bt=bts.accept(); 
	            		if(bt!=null){
	            			bts.close(); 
	            			bts=null;  
	            			bta=null;
	            		}
	            	}catch(IOException ex){  }
            	}
            }
		}
	}

	 
	
	
	
	
	
	/**
	 * Turns the key posted by Send into feedback: 0 calls Func.OK, and a positive key shows "Fail:
	 * n". For example, "Fail: 2" means the socket was created but connect threw.
	 */
	static MyHandler handler = new MyHandler() 
	{
	    @Override
	    public void handleMessage(Message msg) {
	        int key=msg.getData().getInt("key"); 
	        if(key>0){
	        	Func.Msg(activity, String.format("Fail: %d", key));
	        }
	        if(key==0){
	        	Func.OK(activity);
	        }
	    }
	};
	 
	 
	
	/**
	 * Holds the activity used for messages; SetActivity must be called before a Send thread posts,
	 * or activity is null.
	 */
	static class MyHandler extends Handler {
	    Act_BT activity=null;
	    public void SetActivity(Act_BT a){ activity=a; }
	}
	
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// If the enable request is refused, the screen reports failure and closes. On success bta
		// is cleared so On or OnOut fetches the adapter again, now enabled; toggle mode then
		// finishes, while send mode stays open so onResume can list the loaded devices.
		if (requestCode == REQUEST_ENABLE_BT) {
        	if(resultCode!=Activity.RESULT_OK){
        		Func.Fail(this);
        		bta=null;
        		this.finish();
        	}else{
        		
        		bta=null;
        		try{
        			if(bta==null){
        				if(SendTrack==null){
        					new OnOff(this).On();
        				}else{
        					new OnOff(this).OnOut();
        				}
        			}
        		}catch(Throwable th){
        			Func.Fail(this);
        		}
        		
        		if(SendTrack==null){
        			this.finish();
        		}
        	}
		}
	}
	
	
	
	/**
	 * Devices shown in send mode: OnOut loads the bonded ones, and RReceive appends discovered
	 * ones whose address is not already present.
	 */
	static ArrayList<BluetoothDevice> BluetoothDevices = new ArrayList<BluetoothDevice>(0);
	 
	
	/**
	 * Request code sent with ACTION_REQUEST_ENABLE and matched in onActivityResult.
	 */
	public static int REQUEST_ENABLE_BT = 0x803;
	 
	
	@Override
	public void onResume()
	{
		super.onResume();

    	try
		{
			// In send mode devices are loaded only while bta is null. bta stays null afterwards
			// only when getDefaultAdapter returned null, which fails and closes the screen.
			if(SendTrack!=null)
			{
		    	try
		    	{
			        if(bta==null){
			        	new OnOff(this).OnOut();
			        }
				} catch (Throwable th) { 
			   		Func.Fail(this);
			   		finish();
			   		return;
				}
	        	if(bta==null){
	        		Func.Fail(this);
	        		finish();
	        		return;
	        	}
			}
	        
	        // Rebuilds the list and registers the discovery receiver, which onPause unregisters,
	        // so each resume pairs with one pause.
	        new RAddItems(this).Add(true);
		} catch (Throwable e) {  }
	}
	
	
	/**
	 * Connects to the tapped device and writes the track. key records how far it got, so the
	 * posted value names the failing step: 1 before the socket exists, 2 during connect, 3 while
	 * saving the track, 4 while writing, 5 while closing, 0 on success.
	 */
	class Send implements Runnable
	{
		int position=0;
		
		public Send(int P){
			position=P;
		}
		
		
        @TargetApi(5)
		@Override
        public void run(){
            int key=1;
        	// An out-of-range position or a null device ends the thread without posting any
        	// message.
        	if(position<BluetoothDevices.size()){
        		BluetoothDevice device=BluetoothDevices.get(position);
        		if(device!=null){
        			BluetoothDevice remote=bta.getRemoteDevice(device.getAddress());
        			try{
        				BluetoothSocket btc=remote.createRfcommSocketToServiceRecord(UUID_RFCOMM_GENERIC);
        				key=2;
        				btc.connect();
        				key=3;

        				// The whole track is first written to memory under a name from
        				// Func.UniqueNameTime, then sent in a single write.
        				String ut=Func.UniqueNameTime(Func.GetTracksRoot().toString(),"","");
        				ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        				PrintStream ps=new PrintStream(buffer);
        				Act_Tracks.SaveTrack(ut, SendTrack, null, ps);
        				
        				key=4;
        				OutputStream os= btc.getOutputStream();
        				os.write(buffer.toByteArray());
        				key=5;
        				ps.close();
        				btc.close();
        				
        				key=0;
        			}catch(Throwable th){
        				th.printStackTrace();
        			}

        			Message msg=handler.obtainMessage();
        			Bundle b=new Bundle();
        			b.putInt("key", key);
        			msg.setData(b);
        			handler.sendMessage(msg);
        		}
        	}
        }
	}
	
	
	/**
	 * Static entry point for other screens to stop the service; it does nothing when bta is null,
	 * and any Throwable is ignored.
	 */
	public static void FOff(Activity act){
		try{
			if(bta!=null){
				new OnOff(act).Off();
			}
		}catch(Throwable th){}
	}
	 

	@Override
	public void onPause(){
		// Unregistering here matches the registration in onResume; rec is cleared so onDestroy
		// does not unregister the receiver a second time.
		if(rec!=null){
			this.unregisterReceiver(rec.mReceiver); 
			rec=null;
		}
		super.onPause();
	}
	

	@Override
	public void onDestroy(){
		if(rec!=null){
			this.unregisterReceiver(rec.mReceiver); 
			rec=null;
		}
		// In send mode bta is cleared so the next send reloads the bonded devices; SendTrack is
		// reset so a later launch without it toggles the service.
		if(SendTrack!=null) bta=null;
		SendTrack=null;
		super.onDestroy();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		// Toggle mode: starts the listening service if bta is null, otherwise stops it, then
		// finishes without showing UI. While Bluetooth is being enabled the screen stays for
		// onActivityResult, which finishes it.
		if(SendTrack==null){
        	try
        	{
		        if(bta==null){
		        	new OnOff(this).On();
		        }else{
		        	new OnOff(this).Off();
		        }
			} catch (Throwable th) { 
		   		Func.Fail(this);
			}
			if(bta==null || bta.isEnabled()) this.finish();
		}
	}
	
	
	@TargetApi(5)
	class RAddItems
	{
		Activity act=null;
		
		public RAddItems(Activity a){
			act=a; 
		}
		
		@TargetApi(5)
        public void Add(boolean RegisterReceiver){
        	// Rebuilds list from BluetoothDevices on each call, skipping null entries; each row
        	// shows the device name and address.
        	ListView lv=(ListView) findViewById(android.R.id.list);
        	if(lv!=null){
        		registerForContextMenu(lv);
        		list.clear();
        		int i=0;
        		
        		try
        		{
	        		for(i=0;i<BluetoothDevices.size();++i){
	        			BluetoothDevice de=BluetoothDevices.get(i);
	        			if(de!=null){
		            		MyListItem item=new MyListItem();
		            		item.n1=de.getName();
		            		item.n2=de.getAddress();
		            		item.ib=R.drawable.file;
		            		list.add(item);
	        			}
	        		}
	            	
		        	MySimpleAdapter notes=new MySimpleAdapter(act,R.layout.row,list);
		        	lv.setAdapter(notes);
		        	
		            // Only the call from onResume registers the receiver; refreshes from RReceive
		            // pass false so it is not registered twice.
		            if(RegisterReceiver){
		                // Register the BroadcastReceiver
		                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		                rec=new RReceive(act);
		                registerReceiver(rec.mReceiver, filter);
		            }
        		}catch(Throwable th){}
        	}
        }
	}
	
	
	@TargetApi(5)
	class RReceive
	{
        // The BroadcastReceiver that listens for discovered devices and
        // adds new ones to the list
        public BroadcastReceiver mReceiver = new BroadcastReceiver() { 
        	
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    
                    // Addresses are compared ignoring case; a device already listed is ignored,
                    // while a new one is appended and the list is rebuilt.
                    int i=0;
                    int iFound=-1;
                	for(i=0;i<BluetoothDevices.size();++i){
                		if(BluetoothDevices.get(i).getAddress().equalsIgnoreCase(device.getAddress())){
                			iFound=i;
                    		break;
                    	}
                    } 
                	if(iFound==-1){
                		BluetoothDevices.add(device); 
                    	new RAddItems(activity).Add(false);
                	}
                }
            } 
        };
		
		
        Activity activity=null;
        public RReceive(Activity a){
        	activity=a;
        }
	}
	
	
	public RReceive rec=null;
	
 	
	ArrayList<MyListItem> list=new ArrayList<MyListItem>(0);
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Taps do nothing in toggle mode; the position is checked against the shown rows.
		if(position<list.size()){
			if(SendTrack!=null){
				l.setItemChecked(position, true);
				Func.Click(this);
				handler.SetActivity(this);
				// Send connects and writes on its own thread. The result is then delivered
				// through handler.
				new Thread(new Send(position)).start(); 
			}
		}
	} 
}
