/*
 * Hosts the app's single screen: a navigation drawer listing servers, a fragment container that
 * switches between overview, settings and conversation fragments, and an optional radio player
 * with a music-volume bar. onCreate builds the toolbar, drawer, radio controls and a one-time
 * terms prompt. Each onResume rereads the radio preference, registers a ServerReceiver, starts and
 * binds IRCService and decides which fragment to show. onPause undoes the receiver and binding.
 * Server id 1 drives the connect/leave label, resume navigation and back handling. Which fragments
 * exist is found by searching the text of the fragment manager's list for class names.
 */
package org.dratatro.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.mobiwise.library.radio.RadioListener;
import co.mobiwise.library.radio.RadioManager;

import java.util.List;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.fragment.ConversationFragment;
import org.dratatro.fragment.OverviewFragment;
import org.dratatro.fragment.SettingsFragment;
import org.dratatro.irc.IRCBinder;
import org.dratatro.irc.IRCService;
import org.dratatro.listener.ServerListener;
import org.dratatro.model.Server;
import org.dratatro.model.Settings;
import org.dratatro.receiver.ServerReceiver;
import org.dratatro.view.ScrimInsetsFrameLayout;

/**
 * Main Activity
 */
public class MainActivity extends AppCompatActivity
        implements DratatroActivity, ServiceConnection, ServerListener, RadioListener {
    private DrawerLayout     drawer;
    private Toolbar          toolbar;
    private ActionBarDrawerToggle toggle;
    private LinearLayout     serverContainer;
    private View             drawerEmptyView;
    private ServerReceiver   receiver;
    /**
     * Assigned asynchronously in onServiceConnected, so it stays null until the service binds.
     * getBinder callers must allow for that.
     */
    private IRCBinder        binder;
    private RadioManager                mRadioManager;
    /**
     * Stream address read from the "radio" preference on every resume. An empty value hides the
     * player.
     */
    private String                     streaming;
    /**
     * Seconds (not milliseconds) of the last accepted play tap. It starts at 0, so the first tap
     * always passes.
     */
    private long unix_timestamp;
    /**
     * Assigned in onCreate just before initBar reads it.
     */
    private AudioManager mgr=null;
    private SeekBar     music;
    
    @Override
    public void onDestroy() {
        super.onDestroy();  
        // Stops playback, disconnects and unregisters, matching the connect in onStart and the
        // register in onCreate.
        if (mRadioManager!=null){
            mRadioManager.stopRadio();
            mRadioManager.disconnect();    
            mRadioManager.unregisterListener(this);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // mRadioManager is created in onCreate, which runs before onStart. It is null only if that
        // setup threw.
        if (mRadioManager!=null)
            mRadioManager.connect();
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initializeToolbar();
        initializeDrawer();
        // Only a fresh start pushes the overview. On recreation the fragment manager restores the
        // previous fragments itself.
        if (savedInstanceState == null) {
            onOverview(null);
        } 
        // Any exception in radio or volume setup is swallowed, and the terms prompt below still
        // runs. If it threw before mRadioManager was assigned, the null checks in onStart and
        // onDestroy skip the radio.
        try {
    
    mRadioManager = RadioManager.with(getApplicationContext());
    //Register a listener
    mRadioManager.registerListener(this);
    
    Button radio_play = (Button) findViewById(R.id.radio_play);
    radio_play.setOnClickListener(new View.OnClickListener() {
    public void onClick(View view) {
       // Ignore repeated taps within three seconds
       if ((System.currentTimeMillis()/1000)> unix_timestamp+3) {
           mRadioManager.startRadio(streaming);    
           // Trace: a tap at second 100 stores 100. A tap at 103 is ignored because 103 > 103 is
           // false. A tap at 104 restarts the stream.
           unix_timestamp = System.currentTimeMillis() /1000;
        }  
    }
    });
    Button radio_stop = (Button) findViewById(R.id.radio_stop);
     radio_stop.setOnClickListener(new View.OnClickListener() {
    public void onClick(View view) {
        
       mRadioManager.stopRadio();              
    }
    });
    
    mgr = (AudioManager)getSystemService(AUDIO_SERVICE);
    music = (SeekBar)findViewById(R.id.seekbar);
    // The bar is bound to the music stream, the stream the radio plays on.
    initBar(music, AudioManager.STREAM_MUSIC);
    } catch (Exception ignored)
    {}
    
        final SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
    
    // The prompt shows until the "termos" preference equals "sim". The empty default makes it
    // appear on first run. Being non-cancelable, only its two buttons close it.
    if(!myPrefs.getString("termos","").equals("sim")){
    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setCancelable(false); 
    alert.setTitle("Termos de Uso");
    alert.setMessage("É proibido qualquer atividade ilegal na Rede Papoula. Este espaço não poderá ser utilizado para passar número de telefone, dados bancários, pix, e-mail, link e rede social. Nem publicar, enviar, distribuir, divulgar, conteúdos ou informação de caráter difamatório, obsceno ou ilícito."
                    +"\nTenha em mente que a Papoula não se responsabiliza nem tem conhecimento das conversas e conteúdos entre os usuários. Cada usuário é responsável pelos seus atos, para isto guardamos o seu IP de acesso."
                    +"\nSe tu é menor de idade, só utilize a Papoula Network com o consentimento de seus pais ou responsáveis. Cuidado com quem conversa, evite fornecer informações pessoais relevantes a desconhecidos.");

    alert.setPositiveButton("Concordo", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
         SharedPreferences.Editor e = myPrefs.edit();
         e.putString("termos", "sim");
         // commit writes synchronously, so the flag is stored before the dialog closes and later
         // launches skip the prompt.
         e.commit();
        dialog.dismiss();
    }
    });

    alert.setNegativeButton("Discordo", new DialogInterface.OnClickListener() {

    public void onClick(DialogInterface dialog, int which) {
         // Declining ends the process without storing the flag, so the prompt returns on the next
         // launch.
         System.exit(0);
      
    }
    });

    alert.show();        
    
    }
    
    }
    /**
     * Max and starting position come from the stream's current system values. The stream is
     * captured as final so the listener can use it.
     */
    private void initBar(SeekBar bar, final int stream) {
        bar.setMax(mgr.getStreamMaxVolume(stream));
        bar.setProgress(mgr.getStreamVolume(stream));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
    public void onProgressChanged(SeekBar bar, int progress,
            boolean fromUser) {
        // Runs for every progress change, whether or not it came from the user. Flag 0 changes the
        // volume without showing the system volume UI.
        mgr.setStreamVolume(stream, progress, 0);
    }
    
    public void onStartTrackingTouch(SeekBar bar) {
    
    }
    
    public void onStopTrackingTouch(SeekBar bar) {
    
    }
    });

    }
    /**
     * The toolbar
     */
    public void initializeToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
    
    /**
     * The navigation drawer
     */
    public void initializeDrawer() {
        drawer          = (DrawerLayout) findViewById(R.id.drawer);
        toggle          = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
        // The toggle listens to the drawer so its toolbar icon follows the open state.
        // onPostCreate syncs it once the state is restored.
        drawer.setDrawerListener(toggle);
        serverContainer = (LinearLayout) findViewById(R.id.server_container);
        // Shown only when no servers exist (see updateDrawerServerList). Tapping it opens
        // AddServerActivity and closes the drawer.
        drawerEmptyView = findViewById(R.id.drawer_empty_servers);
        drawerEmptyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent   = new Intent(MainActivity.this, AddServerActivity.class);
                startActivity(intent);
                drawer.closeDrawers();
            }
        });
        
        TextView termos     = (TextView)  findViewById(R.id.termos);
                // LinkMovementMethod makes the links in these drawer texts clickable. The same
                // setup repeats for each text view below.
                termos.setMovementMethod(LinkMovementMethod.getInstance());
        TextView privacidade= (TextView)  findViewById(R.id.privacy);
                privacidade.setMovementMethod(LinkMovementMethod.getInstance());
        TextView ajuda=       (TextView)  findViewById(R.id.ajuda);
                ajuda.setMovementMethod(LinkMovementMethod.getInstance());
        TextView registrar=   (TextView)  findViewById(R.id.registrar);
                registrar.setMovementMethod(LinkMovementMethod.getInstance());
        TextView site=        (TextView)  findViewById(R.id.site);
                site.setMovementMethod(LinkMovementMethod.getInstance());
        TextView cuidado=        (TextView)  findViewById(R.id.cuidado);
                cuidado.setMovementMethod(LinkMovementMethod.getInstance());
        TextView perfis=        (TextView)  findViewById(R.id.perfis);
                perfis.setMovementMethod(LinkMovementMethod.getInstance());
        TextView buscar=        (TextView)  findViewById(R.id.buscar_nick);
                buscar.setMovementMethod(LinkMovementMethod.getInstance());
        
    }

    /**
     * Updates the list of servers in the drawer
     */
    public void updateDrawerServerList() {
        FragmentManager fragmentManager=getSupportFragmentManager();
        // Relies on each fragment's toString starting with its class name. Trace:
        // "[OverviewFragment{..}, ConversationFragment{..}]" becomes "[{..},
        // ConversationFragment{..}]", so indexOf gives a positive index. Removing only the first
        // overview lets a second overview still be found by later searches.
        String Fragmentos = fragmentManager.getFragments().toString().replaceFirst("OverviewFragment","");
        int n_ConversationFragment = Fragmentos.indexOf("ConversationFragment");
        Server servidor = Dratatro.getInstance().getServerById(1);
        // The connect/leave label exists only for server 1 and is hidden until that server is
        // configured.
        if (servidor==null){
           findViewById(R.id.conexao).setVisibility(View.GONE);
        }
        else {
           findViewById(R.id.conexao).setVisibility(View.VISIBLE);
        }
        TextView conexao = (TextView) findViewById(R.id.conexao);
        // The label text doubles as state: onConexao compares it with R.string.sair to choose
        // between leaving and connecting.
        if(n_ConversationFragment>-1 || (servidor!=null && servidor.isConnected()) ){
          conexao.setText(getString(R.string.sair));
          conexao.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
        }
        else {
          conexao.setText("Conectar");
          conexao.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
        }
        
        List<Server> servers = Dratatro.getInstance().getServers();
        drawerEmptyView.setVisibility(servers.size() <= 0 ? View.VISIBLE : View.GONE);
       // The list is rebuilt from scratch on every status update. Adding each view at index 0
       // reverses the order, so servers [A, B] show B above A.
       serverContainer.removeAllViews();
       for (Server server : servers)
       {
        TextView serverView = (TextView) this.getLayoutInflater().inflate(R.layout.item_drawer_server, drawer, false);
        if (server.isConnected())
            serverView.setText(server.getIdentity().getNickname()+" (Online)");
        else
            serverView.setText(server.getIdentity().getNickname()+" (Offline)");
        serverView.setCompoundDrawablesWithIntrinsicBounds(getDrawable(server.isConnected() ? R.drawable.ic_navigation_server_connected : R.drawable.ic_navigation_server_disconnected), null, null, null);
        serverView.setTextColor(ContextCompat.getColor(this, server.isConnected() ? R.color.connected : R.color.disconnected));
        serverView.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v) {
          }
        });
        
        serverContainer.addView(serverView, 0);
        }

    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match whether the drawer was left open.
        toggle.syncState();
    }

    @Override
    protected void onResume() { super.onResume();
    //Inicia o radio
    SharedPreferences myPrefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
    streaming = myPrefs.getString("radio","");   
    Settings settings = new Settings(MainActivity.this);
    LinearLayout player_radio = (LinearLayout) findViewById(R.id.radio);
    // The player shows only when the setting is enabled and a stream address is stored. Otherwise
    // zero-size layout params collapse it.
    if((settings.isPlayerRadio() && !streaming.equals("")))
    {
          player_radio.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    } else{
          player_radio.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }
    
    // A new receiver is registered on every resume, paired with the unregister in onPause.
    receiver = new ServerReceiver(this);
    registerReceiver(receiver, new IntentFilter("org.dratatro.server.status"));
    
    Intent intent = new Intent(this, IRCService.class);
    intent.setAction("org.dratatro.service.background");
    // startService keeps the service running after unbind. bindService with flags 0 does not
    // create it, so the start must come first. The binder arrives later, so it may still be null
    // for the rest of this method.
    startService(intent);
    bindService(intent, this, 0);
    updateDrawerServerList();
    
    final Server server = Dratatro.getInstance().getServerById(1);
        
    FragmentManager fragmentManager=getSupportFragmentManager();
    String Fragmentos = fragmentManager.getFragments().toString().replaceFirst("OverviewFragment","");
    // Because the first occurrence was removed, this is above -1 only when two or more overview
    // fragments are present.
    int n_OverviewFragment = Fragmentos.indexOf("OverviewFragment");
    int n_ConversationFragment = Fragmentos.indexOf("ConversationFragment");
    // An open conversation whose server is down with no pending reconnect is reselected.
    // onServerSelected then marks it pre-connecting.
    if (n_ConversationFragment>-1) {
    if(server!=null && server.isDisconnected() && !server.mayReconnect()) {
        onServerSelected(server); 
    }
    }
      // A connected server, or one waiting to reconnect, brings its conversation forward, and the
      // back stack is trimmed below.
      if(server!=null && (server.isConnected() || (server.isDisconnected() && server.mayReconnect()))) {
   onServerSelected(server);
   
   int n_SettingsFragment = Fragmentos.indexOf("SettingsFragment");
   // With more than one back-stack entry and no settings screen, one pop is queued. A second pop
   // follows unless a second overview exists.
   if(fragmentManager.getBackStackEntryCount() > 1 && n_SettingsFragment<0 ){
     super.onPostResume();
     // popBackStack is asynchronous: each call queues a pop that runs later on the main thread.
     fragmentManager.popBackStack();
    if(n_OverviewFragment>-1){
    } else{
    fragmentManager.popBackStack();
   }   
   
   }
   try{
   // One more pop is queued in every case here. Any exception from it is ignored.
   fragmentManager.popBackStack();    
   }catch(Exception ignored)
   {
   }
   }   
 }

    
    @Override
    public void onBackPressed() {
         final Server server = Dratatro.getInstance().getServerById(1);
         FragmentManager fragmentManager=getSupportFragmentManager();
String Fragmentos = fragmentManager.getFragments().toString().replaceFirst("OverviewFragment","");
         int n_SettingsFragment = Fragmentos.indexOf("SettingsFragment");
            
        
            int n_OverviewFragment = Fragmentos.indexOf("OverviewFragment");
            int n_ConversationFragment = Fragmentos.indexOf("ConversationFragment");
            // After removing every remaining overview name, any "Fragment" text left means a
            // non-overview fragment is present.
            int n_Fragment= Fragmentos.replace("OverviewFragment", "").indexOf("Fragment");
            
           // Pops when settings are shown, or when more than one back entry exists, no
           // conversation is present and server 1 exists and is not merely awaiting reconnect (or
           // a second overview exists). The list string always starts with "[", so index 0 never
           // occurs and <=0 means absent.
           if(n_Fragment>=0 && (n_SettingsFragment>=0 || (fragmentManager.getBackStackEntryCount() > 1 && n_ConversationFragment<=0 && server !=null && (!server.isDisconnected() || !server.mayReconnect() || n_OverviewFragment>=0)))){
           fragmentManager.popBackStack();
           }
           else{
           // While the drawer panel is visible, back only closes it.
           if(((ScrimInsetsFrameLayout) findViewById(R.id.drawer_content2)).getVisibility() == View.VISIBLE){
              drawer.closeDrawers();
           }else{
           // A second overview plus a pending reconnect pops one entry before the task is
           // backgrounded.
           if(n_OverviewFragment>0){
            if(server!=null) {
               if(server.isDisconnected() && server.mayReconnect()) {
               fragmentManager.popBackStack();
                }
               }
            }
            if(server!=null) {
            // Unless the server is connecting, an overview is pushed back before the task goes to the
            // background.
            if(server.getStatus()!=Server.STATUS_CONNECTING) {
             fragmentManager=getSupportFragmentManager();
             fragmentManager.beginTransaction()
             .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
             .replace(R.id.container, new OverviewFragment(), "fragment_overview")
             .addToBackStack(null)
             .commit();
            }
            }
            // The task goes to the background instead of finishing, so the activity and the
            // started service keep running.
            moveTaskToBack(true);
           }
           }
      
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Receiver and binding are released here to match onResume. The service is asked to check
        // its status first, while the binder can still reach it.
        unregisterReceiver(receiver);
        if (binder!= null && binder.getService() != null)
        {
            binder.getService().checkServiceStatus();
        }
        // A normal unbind does not call onServiceDisconnected, so binder keeps its last value
        // until the next bind.
        unbindService(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the drawer toggle consumes menu items. Anything else returns false so the framework
        // keeps handling it.
        if (toggle.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }
    
    @Override
    public void onServerSelected(Server server)
    {
        Bundle args = new Bundle();
        // If server is disconnected (and not initializing), try to reconnect to it
        if (server.getStatus() == Server.STATUS_DISCONNECTED && !server.mayReconnect()) {
            // Pre-connecting status plus the "connect" argument tell the conversation fragment to
            // open a connection. A server already set to reconnect gets neither.
            server.setStatus(Server.STATUS_PRE_CONNECTING);
            args.putBoolean("connect", true);
        }
         
        args.putInt("serverId", server.getId());
        Fragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        // The tag carries the id, e.g. "fragment_conversation-1". If a fragment with that tag
        // exists, switchToFragment returns early, but the status change above still applies.
        switchToFragment(fragment, "fragment_conversation-" + server.getId());
    } 
    
    public void onOverview(View view)
    {
        switchToFragment(new OverviewFragment(), "fragment_overview");
    }

    public void onSettings(View view)
    {
        switchToFragment(new SettingsFragment(), "fragment_settings");
    }
    
    /**
     * Replaces the main fragment with the given one.
     * 
     * Since the fragment is re-created on the server status changes, we need to check if it is already displayed
     * and don't re-create it.
     * 
     * If we don't do this, the fragment will be re-added to the backstack and you have to keep pressing back to get out
     * of the app.
     * 
     * @param fragment to be displayed in the container
     * @param fragmentTag to use for the new fragment
     */
    private void switchToFragment(Fragment fragment, String fragmentTag) {

        // Close drawer
         drawer.closeDrawers();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // An existing fragment with the same tag stops the switch. The only exception is an
        // overview that is no longer added, which gets re-created. Example: an overview replaced
        // by settings is not added, so pressing overview pushes a fresh one.
        if (currentFragment != null && (currentFragment.isAdded() || !fragmentTag.equals("fragment_overview"))) {
            return;
        }

        // Conversation tags always carry "-id", so they never equal "fragment_conversation".
        // Conversations therefore take the else branch and are not added to the back stack, while
        // settings and overview are.
        if (fragmentTag.equals("fragment_settings") || fragmentTag.equals("fragment_overview") || fragmentTag.equals("fragment_conversation")){
        fragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                       .replace(R.id.container, fragment, fragmentTag)
                       .addToBackStack(null)
        .commit();
        }
        else{
        fragmentManager.beginTransaction()
                       .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left)
                       .replace(R.id.container, fragment, fragmentTag)
        .commit();
        }
    }
    
    public void onDesconectar(View view){
        final Server server = Dratatro.getInstance().getServerById(1);
        // Requires server 1 and a bound service, since both are dereferenced. Status and the
        // no-reconnect flag are set before quitServer is sent and conversations are cleared.
        server.setStatus(Server.STATUS_DISCONNECTED);
        server.setMayReconnect(false);
        binder.getService().getConnection(1).quitServer();
        server.clearConversations();
        startActivityForResult(new Intent(this, MainActivity.class), 0); 
        
    }
    public void onConexao(View view){
    TextView conexao = (TextView) findViewById(R.id.conexao);
    // The text check mirrors updateDrawerServerList: the "sair" label leaves and exits the
    // process, anything else connects server 1.
    if (conexao.getText().equals(getString(R.string.sair))){
    onDesconectar(view);
    System.exit(1);
    }
    else{
    final Server server = Dratatro.getInstance().getServerById(1);
    onServerSelected(server);
    drawer.closeDrawers();
    }
    }
    public void onAbout(View view) {
        FragmentManager fragmentManager=getSupportFragmentManager();
        String Fragmentos = fragmentManager.getFragments().toString().replaceFirst("OverviewFragment","");
        int n_SettingsFragment = Fragmentos.indexOf("SettingsFragment");
        // An open settings screen is popped first, so returning from About shows the screen
        // beneath it.
        if (n_SettingsFragment>0) {
          fragmentManager.popBackStack();
         }
        drawer.closeDrawers();
        startActivity(new Intent(this, AboutActivity.class)); 
       }    
    @Override
    public IRCBinder getBinder()
    {
        return binder;
    }
    
    @Override
    public Toolbar getToolbar()
    {
        return toolbar;
    }
    
    @Override
    public void setToolbarTitle(String title)
    {
        if (toolbar != null) {
            toolbar.setTitle(title);
            FrameLayout frame = (FrameLayout) findViewById(R.id.container);  
            // Only this exact title gets a plain white background. Every other title uses the
            // drawable background.
            if(title.equals("Configurações do Chat")){
                frame.setBackgroundColor(getResources().getColor(R.color.white));
            } else{
                frame.setBackgroundResource(R.drawable.bg);
            }
        }
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        this.binder = (IRCBinder) service;
        // The binder is also stored on server 1 if it exists at bind time. A server 1 created
        // later does not receive it here.
        if (Dratatro.getInstance().getServerById(1) !=null) Dratatro.getInstance().getServerById(1).binder = binder;
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        this.binder = null;
    }
    
    /**
     * Called when the status of a server changed
     * Update the drawer UI
     * 
     * @see org.dratatro.listener.ServerListener#onStatusUpdate()
     */
    @Override
    public void onStatusUpdate() {
        this.updateDrawerServerList();
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permission, int[] grantResult) {
        switch (requestCode) {
        // Request codes 123 and 124 retry the tap that asked for the permission by clicking that
        // view again. If the view is absent from the current layout, the resulting exception is
        // ignored.
        case 123:
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                try{
                   findViewById(R.id.foto).performClick(); 
                 }catch(Exception ignored){
                 }
            }
        break;
        case 124:
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                try{
                   findViewById(R.id.send).performClick(); 
                 }catch(Exception ignored){
                 }
            }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permission, grantResult);
        }
    }
        /**
         * These RadioListener callbacks are required by the interface but do nothing. Playback
         * state is not reflected in the UI.
         */
        @Override
    public void onRadioLoading() {

    }

    @Override
    public void onRadioConnected() {

    }

    @Override
    public void onRadioStarted() {

    }

    @Override
    public void onRadioStopped() {

    }

    @Override
    public void onMetaDataReceived(String s, String s2) {

    }

    @Override
    public void onError() {

    }
}
