package org.dratatro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.activity.AbasActivity;
import org.dratatro.activity.CameraVideo;
import org.dratatro.activity.MainActivity;
import org.dratatro.activity.Microfone;
import org.dratatro.activity.UserActivity;
import org.dratatro.activity.UsersActivity;
import org.dratatro.activity.DratatroActivity;
import org.dratatro.adapter.ConversationPagerAdapter;
import org.dratatro.adapter.MessageListAdapter;
import org.dratatro.command.CommandParser;
import org.dratatro.irc.IRCBinder;
import org.dratatro.irc.IRCConnection;
import org.dratatro.irc.IRCService;
import org.dratatro.listener.ConversationListener;
import org.dratatro.listener.ServerListener;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;
import org.dratatro.model.Query;
import org.dratatro.model.Scrollback;
import org.dratatro.model.Server;
import org.dratatro.model.Settings;
import org.dratatro.receiver.ConversationReceiver;
import org.dratatro.receiver.ServerReceiver;
import org.dratatro.utils.FotoPVT;
import org.dratatro.utils.ListaSalas;
import org.dratatro.utils.Upload;
import org.dratatro.view.ConversationTabLayout;

public class ConversationFragment  extends Fragment implements ServerListener, ConversationListener, ServiceConnection {

	private Scrollback scrollback;
	private int serverId;
	private Server server;
	private ConversationPagerAdapter pagerAdapter;
	private ImageButton usuariosButton;
	private ImageButton sendButton;
	private DratatroActivity activity;
	private IRCBinder binder;
	private ConversationReceiver channelReceiver;
	private ServerReceiver serverReceiver;
	private ConversationTabLayout tabLayout;
	private ViewPager pager;
	private ImageView foto_pvt;

	private Snackbar snackbar;
	private static final int REQUEST_CODE_JOIN            = 1;
	private static final int REQUEST_CODE_USERS           = 2;
	private static final int REQUEST_CODE_USER            = 3;
	private static final int REQUEST_CODE_NICK_COMPLETION = 4;
	private static final int REQUEST_CODE_ABA 			  = 5;
	private boolean iniciado;

	public static final String TRANSACTION_TAG = "fragment_conversation";

	private String joinChannelBuffer;

	private EmojiconEditText input;
	private ImageButton foto;


	private boolean ativo = true;
	private Handler mHandler;
	private String apelido;
	private File output;
	private int tamanho_icone;

	/**
	 * Constructor
	 */
	public ConversationFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof DratatroActivity)) {
			throw new IllegalArgumentException("Activity has to implement DratatroActivity interface");
		}

		activity = (DratatroActivity) context;
		//Evita Null Exception em Dratatro.getInstance().getServerById(1)
		if (Dratatro.getInstance().getServerById(1) != null) {
			Dratatro.getInstance().getServerById(1).context = context;
			Dratatro.getInstance().getServerById(1).fragment = this;
		}

	}

	/**
	 * Initiates the fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		// Init properties
		serverId  = 1;
		server    = Dratatro.getInstance().getServerById(serverId);
		scrollback = new Scrollback();
		iniciado = false;
		mHandler = new Handler();

		tamanho_icone = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
	}

	/**
	 * Creates the view
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversations, container, false);
		server.view = container;

		Settings settings = new Settings(getActivity());
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		input = (EmojiconEditText) view.findViewById(R.id.input);
		input.setOnKeyListener(inputKeyListener);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (input.getText().length() > 0) {
					Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
					if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
						usuariosButton.setImageResource(android.R.drawable.ic_menu_search);
					}
					sendButton.setImageResource(R.drawable.ic_action_send);
					foto.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

				} else {
					usuariosButton.setImageResource(R.drawable.usuarios);
					sendButton.setImageResource(android.R.drawable.ic_btn_speak_now);
					foto.setLayoutParams(new LinearLayout.LayoutParams(tamanho_icone, tamanho_icone));
				}
			}

		});

		// Add pager
		pager = (ViewPager) view.findViewById(R.id.pager);
		foto_pvt = (ImageView) view.findViewById(R.id.foto_pvt);
		pagerAdapter = new ConversationPagerAdapter(getActivity(), server);
		pager.setAdapter(pagerAdapter);

		tabLayout = new ConversationTabLayout(container.getContext());
		tabLayout.setViewPager(pager);
		// Set custom tab colors.
		tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
		tabLayout.setDividerColors(getResources().getColor(R.color.divider));
		tabLayout.setFotoPVT(pager, foto_pvt);

		Toolbar.LayoutParams params = new Toolbar.LayoutParams(
				Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
		activity.getToolbar().addView(tabLayout, params);


		// Start over with a clean conversation list
		if (server.getStatus() == Server.STATUS_PRE_CONNECTING) {
			server.clearConversations();
			pagerAdapter.clearConversations();
			server.getConversation("").setHistorySize(settings.getHistorySize());
		}



		// Re-add conversations to pageradapter
		Collection<Conversation> conversations = server.getConversations();

		try {
			for (Conversation conversation : conversations) {
				if (conversation.getStatus() == Conversation.STATUS_SELECTED) {
					onNewConversation(conversation.getName());
				} else {
					createNewConversation(conversation.getName(), 0);
				}
			}
		} catch (Exception e) {
		}
		// Set input type and IME options
		int inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

		if (settings.autoCapSentences()) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		if (isLandscape && settings.imeExtract()) {
			inputType |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
		}
		if (!settings.imeExtract()) {
			input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		input.setInputType(input.getInputType() | inputType);

		// Add listener for userlist button


		usuariosButton = (ImageButton) view.findViewById(R.id.usuarios);
		usuariosButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (binder != null) {
					if (binder.getService() == null) {
						return;
					}
					if (server.getStatus() == Server.STATUS_DISCONNECTED) {
						return;
					}
					if (!server.isConnected()) {
						return;
					}

					Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
					if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {

						if (input.getText().length() > 0) {
							doNickCompletion(input);
							return;
						}
						Intent usersIntent = new Intent(getActivity(), UsersActivity.class);
						usersIntent.putExtra("users", binder.getService().getConnection(server.getId()).getUsersAsStringArray(conversationForUserList.getName()));
						usersIntent.putExtra("meunick", binder.getService().getConnection(serverId).getNick());
						startActivityForResult(usersIntent, REQUEST_CODE_USERS);
					} else {
						String abas[] = new String[pagerAdapter.getCount() - 1];
						for (int i = 1; i < pagerAdapter.getCount(); i++) {
							abas[i - 1] = pagerAdapter.getPageTitle(i).toString();

						}
						Intent abaIntent = new Intent(getActivity(), AbasActivity.class);
						abaIntent.putExtra("users", abas);
						startActivityForResult(abaIntent, REQUEST_CODE_ABA);
					}
				}

			}
		});

		ImageButton smiley = (ImageButton)view.findViewById(R.id.smiley);
		final EmojIconActions emojIcon = new EmojIconActions(getContext(), view, input, smiley);
		smiley.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (server.isConnected()) {
					emojIcon.ShowEmojIcon();
				}
			}
		});

		sendButton = (ImageButton) view.findViewById(R.id.send);


		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!server.isConnected()) {
					return;
				}
				if (input.getText().length() > 0) {
					if (input.getText().toString().indexOf("!pedido ") < 0) {
						input.append(" ");
					}
					sendCurrentMessage();
				} else {
					final SharedPreferences myPrefs = getContext()
							.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					String politica = myPrefs.getString("politicaprivacidade", "");
					if (!politica.equals("sim")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						alert.setCancelable(false);
						alert.setTitle("Política de Privacidade");
						alert.setMessage("As mídias (foto, áudio e vídeo) são enviadas para o nosso servidor de domínio midias.example" +
								" e eliminadas após 15 minutos.\nEntretanto, cuidado com os riscos de gravações, download e printscreen"
								+ " pela pessoa que estiver visualizando a sua mídia (foto, áudio e vídeo).");
						alert.setPositiveButton("Concordo", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Editor e = myPrefs.edit();
								e.putString("politicaprivacidade", "sim");
								e.commit();
								dialog.dismiss();
								sendButton.performClick();

							}

						});
						alert.setNegativeButton("Discordo", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						alert.show();
						return;
					}

					Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
					if (conversationForUserList.getType() != Conversation.TYPE_SERVER) {

						if (!checkPermissionREAD_EXTERNAL_STORAGE(getContext(), 124)) {
							return;
						}

						Intent intent = new Intent(getActivity(), Microfone.class);
						startActivityForResult(intent, 999);
					}
				}
				if (input.getText().length() > 0) {
					Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
					if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
						usuariosButton.setImageResource(android.R.drawable.ic_menu_search);
					}
					sendButton.setImageResource(R.drawable.ic_action_send);
					foto.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

				} else {
					usuariosButton.setImageResource(R.drawable.usuarios);
					sendButton.setImageResource(android.R.drawable.ic_btn_speak_now);
					foto.setLayoutParams(new LinearLayout.LayoutParams(tamanho_icone, tamanho_icone));
				}
			}
		});

		foto = (ImageButton) view.findViewById(R.id.foto);
		foto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!server.isConnected()) {
					return;
				}
				if (pager.getCurrentItem() == 0) {
					return;
				}
				final SharedPreferences myPrefs = getContext()
						.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
				String politica = myPrefs.getString("politicaprivacidade", "");
				if (!politica.equals("sim")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setCancelable(false);
					alert.setTitle("Política de Privacidade");
					alert.setMessage("As mídias (foto, áudio e vídeo) são enviadas para o nosso servidor de domínio midias.example" +
							" e eliminadas após 15 minutos.\nEntretanto, cuidado com os riscos de gravações, download e printscreen"
							+ " pela pessoa que estiver visualizando a sua mídia (foto, áudio e vídeo).");
					alert.setPositiveButton("Concordo", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Editor e = myPrefs.edit();
							e.putString("politicaprivacidade", "sim");
							e.commit();
							dialog.dismiss();
							foto.performClick();

						}

					});
					alert.setNegativeButton("Discordo", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alert.show();
					return;
				}

				if (!checkPermissionREAD_EXTERNAL_STORAGE(getContext(), 123)) {
					return;
				}

				final CharSequence[] options = {"Colocar foto de perfil", "Enviar foto",
						"Enviar foto " +getString(R.string.em)+  " alta " +getString(R.string.resolucao), "Enviar vídeo", "Enviar vídeo (" + getString(R.string.camera) +" frontal)"};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.escolha_uma_opcao));
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isCameraInUse()) {
							Toast.makeText(getActivity(), "Câmera em uso!", Toast.LENGTH_SHORT).show();
							return;
						}
						if (which == 0) {
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								try {
									File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
									output = File.createTempFile("imagem", ".jpg", storageDir);
								} catch (IOException e) {
									Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
									e.printStackTrace();
									return;
								}
								cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
								Uri uri = FileProvider.getUriForFile(getContext(),
										"br.com.chatnamoro",
										output);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								startActivityForResult(cameraIntent, 100);




						}
						if (which == 1) {

								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								try {
									File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
									output = File.createTempFile("imagem", ".jpg", storageDir);
								} catch (IOException e) {
									Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
									e.printStackTrace();
									return;
								}
								Uri uri = FileProvider.getUriForFile(getContext(),
										"br.com.chatnamoro",
										output);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								startActivityForResult(cameraIntent, 101);


						}
						if (which == 2) {

								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								try {
									File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
									output = File.createTempFile("imagem", ".jpg", storageDir);
								} catch (IOException e) {
									Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
									e.printStackTrace();
									return;
								}
								Uri uri = FileProvider.getUriForFile(getContext(),
										"br.com.chatnamoro",
										output);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								startActivityForResult(cameraIntent, 102);


						}
						if (which == 3) {
							Intent intentVideo = new Intent(getActivity(), CameraVideo.class);
							intentVideo.putExtra("camera", 0);
							startActivityForResult(intentVideo, 103);
						}
						if (which == 4) {
							Intent intentVideo = new Intent(getActivity(), CameraVideo.class);
							intentVideo.putExtra("camera", 1);
							startActivityForResult(intentVideo, 103);
						}

					}
				});
				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();

			}
		});

		sendButton.setOnLongClickListener(new View.OnLongClickListener() {
				/**
				 * Called when a view has been clicked and held.
				 *
				 * @param v The view that was clicked and held.
				 * @return true if the callback consumed the long click, false otherwise.
				 */
				@Override
				public boolean onLongClick(View v) {
					doNickCompletion(input);
					return true;
				}
		});



		return view;

	}

	public  boolean isCameraInUse() {
		Camera camera = null;
		try {
			camera = Camera.open();
		}
		catch (RuntimeException e) {
			// Camera is in use
			return true;
		}
		finally{
			if (camera != null) camera.release();
		}
		// false means camera is free
		return false;
	}

	public void onDestroyView() {
		super.onDestroyView();
		activity.getToolbar().removeView(tabLayout);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getFragments().toString().indexOf("SettingsFragment") < 0) {
			ativo = false;
		}

	}

	/**
	 * On Resume
	 */
	@Override
	public void onResume() {
		channelReceiver = new ConversationReceiver(this.server.getId(), this);
		getActivity().registerReceiver(channelReceiver, new IntentFilter(Broadcast.CONVERSATION_MESSAGE));
		getActivity().registerReceiver(channelReceiver, new IntentFilter(Broadcast.CONVERSATION_NEW));
		getActivity().registerReceiver(channelReceiver, new IntentFilter(Broadcast.CONVERSATION_REMOVE));
		getActivity().registerReceiver(channelReceiver, new IntentFilter(Broadcast.CONVERSATION_TOPIC));

		serverReceiver = new ServerReceiver(this);
		getActivity().registerReceiver(serverReceiver, new IntentFilter(Broadcast.SERVER_STATUS));

		super.onResume();
		Intent serviceIntent = new Intent(getActivity(), IRCService.class);
		serviceIntent.setAction("org.dratatro.service.foreground");
		getActivity().startService(serviceIntent);

		getActivity().bindService(serviceIntent, this, 0);

		input.setEnabled(server.isConnected());

		Collection<Conversation> conversations = server.getConversations();
		for (Conversation conversation : conversations) {
			String title = conversation.getName();

			MessageListAdapter adapter = pagerAdapter.getItemAdapter(title);

			if (adapter != null) {
				adapter.addBulkMessages(conversation.getBuffer());
				conversation.clearBuffer();
			} else if (pagerAdapter.getPositionByName(title) == -1) {
				onNewConversation(title);
			}

			if (conversation.getStatus() == Conversation.STATUS_SELECTED && conversation.getNewMentions() > 0) {
				// Acknowledge the new mentions through the service
				Intent intent = new Intent(getActivity(), IRCService.class);
				intent.setAction("org.dratatro.service.ack_new_mentions");
				intent.putExtra("org.dratatro.service.ack_serverid", serverId);
				intent.putExtra("org.dratatro.service.ack_convtitle", title);
				getActivity().startService(intent);
			}
			if (!title.startsWith("#") && title != "" && !ativo) {
				if (conversation.getNewMentions() > 0) {
					Toast.makeText(getActivity(), title + " " + getString(R.string.falou_contigo_no_privado), Toast.LENGTH_SHORT).show();
				}
			}

			// Destaca as abas com conversas recentes.
			tabLayout.markNewMentions(pagerAdapter.getPositionByName(title));
		}
		ativo = true;

		// Remove any conversations that the PageAdapter has but the server doesn't
		int oldNum    = pagerAdapter.getCount();
		if (oldNum > conversations.size()) {
			for (int i = 0; i < oldNum; i++) {
				if (!conversations.contains(pagerAdapter.getItem(i))) {
					pagerAdapter.removeConversation(i--);
					oldNum--;
				}
			}
		}

		// Join the channel chosen in the room list now that all
		// conversations have been added.

		if (joinChannelBuffer != null) {
			Thread t = new Thread() {
				public void run() {
					binder.getService().getConnection(serverId).joinChannel(joinChannelBuffer);
					joinChannelBuffer = null;

				}
			};
			t.start();
		}

		server.setIsForeground(true);

		if (binder != null) {
			try {
				String aba = pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
				String mascara = binder.getService().getConnection(1).mascara.get(aba);
				String ident = binder.getService().getConnection(1).ident.get(aba);
				Server server_send = Dratatro.getInstance().getServerById(1);
				FotoPVT fotopvt = new FotoPVT();
				if (server_send != null) {
					fotopvt.mostrarFotoPVT(pager, foto_pvt, aba, ident, mascara, getContext());
				}
			} catch (Exception e) {
			}
		}


		if (input.getText().length() > 0) {
			Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
			if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
				usuariosButton.setImageResource(android.R.drawable.ic_menu_search);
			}
			sendButton.setImageResource(R.drawable.ic_action_send);
			foto.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		} else {
			usuariosButton.setImageResource(R.drawable.usuarios);
			sendButton.setImageResource(android.R.drawable.ic_btn_speak_now);
			foto.setLayoutParams(new LinearLayout.LayoutParams(tamanho_icone, tamanho_icone));
		}

		if (!iniciado) {
			pager.setCurrentItem(1);
			iniciado = true;
		}

	}


	/**
	 * On Pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		server.setIsForeground(false);
		if ((binder != null) && (binder.getService() != null)) {
			binder.getService().checkServiceStatus();
		}
		getActivity().unbindService(this);
		getActivity().unregisterReceiver(channelReceiver);
		getActivity().unregisterReceiver(serverReceiver);
	}

	/**
	 * On Service connected
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		binder = (IRCBinder) service;
		tabLayout.setBinder(binder);
		server.binder = binder;

		if (server.getStatus() == Server.STATUS_PRE_CONNECTING && getArguments().containsKey("connect")) {
			server.setStatus(Server.STATUS_CONNECTING);
			binder.connect(server);
		} else {
			onStatusUpdate(); // Update input field
		}
	}

	/**
	 * On Service disconnected
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		binder = null;
	}

	/**
	 * Creates the options menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.conversations, menu);
	}

	/**
	 * On Prepare options menu
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Conversation conversation = pagerAdapter.getItem(pager.getCurrentItem());
		menu.findItem(R.id.notify).setChecked(conversation.shouldAlwaysNotify());

		menu.findItem(R.id.users).setVisible(false);
		menu.findItem(R.id.favoritar).setVisible(false);

		String aba_ativa = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
		Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
		menu.findItem(R.id.notify).setVisible(false);
		menu.findItem(R.id.join).setVisible(true);
		if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
			if (binder != null) {
				if (binder.getService() != null) {
					String users[] = binder.getService().getConnection(server.getId()).getUsersAsStringArray(conversationForUserList.getName());
					String meunick = binder.getService().getConnection(serverId).getNick();
					menu.findItem(R.id.banimentos).setVisible(false);
					for (int i = 0; i < users.length; i++) {
						if (users[i].endsWith(meunick)) {
							if (users[i].indexOf("~") > -1 || users[i].indexOf("&") > -1 || users[i].indexOf("@") > -1) {
								menu.findItem(R.id.banimentos).setVisible(true);
								break;
							}
						}
					}
				}
			}
			menu.findItem(R.id.abas_abertas).setVisible(true);
			menu.findItem(R.id.whois).setVisible(false);
			menu.findItem(R.id.bloqueio).setVisible(false);

			menu.findItem(R.id.amigo).setVisible(false);
			menu.findItem(R.id.users).setVisible(true);
			menu.findItem(R.id.favoritar).setVisible(true);

			menu.findItem(R.id.close).setTitle(getString(R.string.sair_sala));
			//Verifica nome sala selecionada
			SharedPreferences myPrefs = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
			String sala_selecionada = myPrefs.getString("sala_selecionada", "").toLowerCase();

			if (aba_ativa.equals(sala_selecionada)) {
          menu.findItem(R.id.close).setVisible(false);
      	} else {
          menu.findItem(R.id.close).setVisible(true);
      		}

		} else if (conversationForUserList.getType() == Conversation.TYPE_SERVER) {
			menu.findItem(R.id.abas_abertas).setVisible(false);
			menu.findItem(R.id.banimentos).setVisible(false);
			menu.findItem(R.id.whois).setVisible(false);
			menu.findItem(R.id.bloqueio).setVisible(false);
			menu.findItem(R.id.amigo).setVisible(false);
			menu.findItem(R.id.users).setVisible(false);
			menu.findItem(R.id.favoritar).setVisible(false);
			menu.findItem(R.id.close).setVisible(false);
		} else {
			menu.findItem(R.id.abas_abertas).setVisible(true);
			menu.findItem(R.id.banimentos).setVisible(false);
			menu.findItem(R.id.whois).setVisible(true);
			String mascara_aba_ativa = null;
			if (binder != null && binder.getService() != null) {
				mascara_aba_ativa = binder.getService().getConnection(1).mascara.get(aba_ativa);
			}
			if (binder != null && binder.getService() != null && mascara_aba_ativa != null
					&& binder.getService().getConnection(1).mascara_bloqueada.containsKey(mascara_aba_ativa)) {
				menu.findItem(R.id.bloqueio).setTitle(getString(R.string.desbloquear_usuario));
			} else {
				menu.findItem(R.id.bloqueio).setTitle(getString(R.string.bloquear_usuario));
			}
			menu.findItem(R.id.bloqueio).setVisible(true);
			menu.findItem(R.id.amigo).setVisible(true);

			menu.findItem(R.id.close).setTitle(getString(R.string.fechar_aba));
			menu.findItem(R.id.close).setVisible(true);
		}
	}

	/**
	 * Called when on option item has been selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.abas_abertas:
				String abas[] = new String[pagerAdapter.getCount() - 1];
				for (int i = 1; i <  pagerAdapter.getCount(); i++) {
					abas[i - 1] =  pagerAdapter.getPageTitle(i).toString();
				}
				Intent intent_abas = new Intent(getActivity(), AbasActivity.class);
				intent_abas.putExtra("users", abas);
				startActivityForResult(intent_abas, REQUEST_CODE_ABA);
				break;

			case R.id.favoritar:
				String favoritar_sala = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
				sendMessage("/favoritar " + favoritar_sala);
				break;

			case R.id.whois:
				String apelido = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
				sendMessage("/RAW WHOIS " + apelido + " " + apelido);


				break;

			case R.id.amigo:
				String apelido_amigo = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
				sendMessage("/amigo " + apelido_amigo);

				break;


			case R.id.bloqueio:
				String bloquear_apelido = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
				String bloquear_mascara = binder.getService().getConnection(1).mascara.get(bloquear_apelido);
				if (item.getTitle().equals(getString(R.string.bloquear_usuario))) {
					binder.getService().getConnection(1).mascara_bloqueada.put(bloquear_mascara, bloquear_apelido);
					Message message = new Message("Tu "+ getString(R.string.bloqueou) + " " + bloquear_apelido + " " + getString(R.string.pelo) + " IP " + bloquear_mascara);
					message.setColor(0xfff44336);
					message.setIcon(R.drawable.info);
					server.getConversation(bloquear_apelido).addMessage(message);
					Intent intent_pvt = Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), bloquear_apelido);

					binder.getService().sendBroadcast(intent_pvt);
				} else {
					binder.getService().getConnection(1).mascara_bloqueada.remove(bloquear_mascara);
					Message message = new Message("Tu "+ getString(R.string.desbloqueou) + " " + bloquear_apelido + " pelo IP " + bloquear_mascara);
					message.setColor(0xff4caf50);
					message.setIcon(R.drawable.info);
					server.getConversation(bloquear_apelido).addMessage(message);
					Intent intent_pvt = Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), bloquear_apelido);

					binder.getService().sendBroadcast(intent_pvt);
				}

				break;

			case R.id.disconnect:
				server.setStatus(Server.STATUS_DISCONNECTED);
				server.setMayReconnect(false);

				binder.getService().getConnection(serverId).quitServer();

				server.clearConversations();
				Intent intent = new Intent(getContext(), MainActivity.class);
				startActivityForResult(intent, 0);
				System.exit(1);
				break;

			case R.id.notify:
				Conversation conversationForNotify = pagerAdapter.getItem(pager.getCurrentItem());
				conversationForNotify.setAlwaysNotify(!item.isChecked());

				break;

			case R.id.join:
				if (server.getStatus() != Server.STATUS_DISCONNECTED) {
					Intent salaIntent = new Intent(getActivity(), ListaSalas.class);
					startActivityForResult(salaIntent, REQUEST_CODE_JOIN);
				}
				break;

			case R.id.users:
				if (server.getStatus() != Server.STATUS_DISCONNECTED) {
					Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
					if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
						Intent usersIntent = new Intent(getActivity(), UsersActivity.class);
						usersIntent.putExtra("users", binder.getService().getConnection(server.getId()).getUsersAsStringArray(conversationForUserList.getName()));
						usersIntent.putExtra("meunick", binder.getService().getConnection(serverId).getNick());
						startActivityForResult(usersIntent, REQUEST_CODE_USERS);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.only_usable_from_channel), Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case R.id.close:
				Conversation conversationToClose = pagerAdapter.getItem(pager.getCurrentItem());
				if (conversationToClose.getType() == Conversation.TYPE_CHANNEL) {
					binder.getService().getConnection(serverId).partChannel(conversationToClose.getName());
				} else if (conversationToClose.getType() == Conversation.TYPE_QUERY) {
					server.removeConversation(conversationToClose.getName());
					onRemoveConversation(conversationToClose.getName());

				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.close_server_window), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.banimentos:
				String canal = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
				sendMessage("/QUOTE MODE "+ canal + " +b");
				break;

			case R.id.denunciar:

				sendMessage("/RAW JOIN #Denuncias");
				break;

			default:
				break;
		}
		// We handled the event
		return true;
	}

	/**
	 * Gets the server
	 */
	public Server getServer() {
		return this.server;
	}

	/**
	 * Callback for receiver
	 */
	public void onConversationMessage(String conversationName) {

		Conversation conversation = server.getConversation(conversationName);

		if (conversation == null) {
			return;
		}

		MessageListAdapter adapter = pagerAdapter.getItemAdapter(conversationName);
		Message message;
		try {
			while (conversation.hasBufferedMessages()) {
				message = conversation.pollBufferedMessage();
				if (adapter != null) {
					if (message != null) {
						adapter.addMessage(message);
						int type;
						switch (message.getType()) {
							case Message.TYPE_MISC:
								type = Conversation.STATUS_MISC;
								break;
							default:
								type = Conversation.STATUS_MESSAGE;
						}
						conversation.setStatus(type);
						conversation.addNewMention();
					}
				}

				tabLayout.update();
				if (conversationName.equals("") && message.getText().equals("Cannot join channel (Invite only)")) {
					Toast.makeText(getActivity(), "Sala restrita a convidados.", Toast.LENGTH_LONG).show();
				} else if (conversationName.equals("") && message.getText().startsWith(getString(R.string.tu_expulso_de) + " ")) {

					Toast.makeText(getActivity(), message.getText(), Toast.LENGTH_LONG).show();
				}

			}
		} catch (Exception ex) {
		}


	}

	/**
	 * Callback for receiver
	 */
	public void onNewConversation(String conversationName) {
		createNewConversation(conversationName, 0);
	}

	public void onNewConversationSelected(String conversationName) {
		createNewConversation(conversationName, 3);
		//Abre aba do usuario
		pager.setCurrentItem(pagerAdapter.getCount() - 1);
	}

	public void onNewIncomingConversation(String conversationName) {
		createNewConversation(conversationName, 2);

	}

	/**
	 * Creates a new conversation
	 */
	public void createNewConversation(String conversationName, int type) {
			Conversation conversation = server.getConversation(conversationName);
		if (type == 2) {
			Settings settings = new Settings(getContext());
			if (settings.isNotificar()) {
				Toast.makeText(getActivity(), conversationName + " " + getString(R.string.falou_contigo_no_privado), Toast.LENGTH_SHORT).show();
			}
			if (settings.isPrivado()) {
				server.removeConversation(conversationName);
				return;
			}
		}
		if (!conversationName.equals("")) {
			if (!conversationName.startsWith("#")) {
				if (conversation.getHistory().size() == 0) {
					sendMessage("/RAW WHOIS " + conversationName + " " + conversationName);
				}
			}
		}

			// first add to the pager adapter
			try {
				pagerAdapter.addConversation(conversation);
			} catch (Exception e) {
			}
			tabLayout.update();
		}


	/**
	 * Callback for receiver
	 */
	public void onRemoveConversation(String conversationName) {
		int position = pagerAdapter.getPositionByName(conversationName);
		if (position != -1 && position <= pager.getCurrentItem()) {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
		if (position != -1) { 
			pagerAdapter.removeConversation(position);
		}
		

		tabLayout.update();
	}

	/**
	 * Callback for receiver
	 */
	public void onTopicChanged(String conversationName) {}

	/**
	 * StatusUpdate was received
	 */
	public void onStatusUpdate() {
			if (server.isConnected()) {
				input.setEnabled(true);
			} else {
				input.setEnabled(false);

				if (server.getStatus() == Server.STATUS_CONNECTING) {
					// A connection attempt is already running
					return;
				}

				if (binder == null || binder.getService() == null) {
					return;
				}

				Settings settings = binder.getService().getSettings();
				if (settings == null) {
					return;
				}

					if (!settings.isReconnectEnabled()) {
						if (snackbar == null) {
							snackbar = Snackbar
									.make(pager, getString(R.string.disconnect_info, server.getTitle()), Snackbar.LENGTH_INDEFINITE)
									.setAction(R.string.action_reconnect, new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (!server.isDisconnected()) {
												return;
											}

											// Syncing state with service
											binder.getService().getConnection(server.getId()).setAutojoinChannels(server.getCurrentChannelNames());
											server.setStatus(Server.STATUS_CONNECTING);
											binder.connect(server);
										}
									});
						}
						if (!snackbar.isShown()) {
							snackbar.show();
						}
					}
			}
		}

		public boolean checkPermissionREAD_EXTERNAL_STORAGE(
				final Context context, int valor) {
			if (ContextCompat.checkSelfPermission(context,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context,
					Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
						valor);

				return false;
			} else {
				return true;
			}
		}


		public void showDialog(final String msg, final Context context,
							   final String permission, final int valor) {
			ActivityCompat.requestPermissions((Activity) context,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
					valor);

		}

	//Trata resultado dos envios de midia e da abertura das listas de usuarios, abas e salas

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (binder == null) {
			return;
		}
		if (binder.getService() == null) {
			return;
		}



		if (requestCode == 100) {
			if (output == null) {
				return;
			}
			String imagem = output.getPath();


			Upload u = new Upload();
			String remetente = binder.getService().getConnection(serverId).getNick();

			String mascara = binder.getService().getConnection(server.getId()).mascara.get(remetente);
			String ident = binder.getService().getConnection(server.getId()).ident.get(remetente);
			String senha = "";
			if (server.getAuthentication().hasNickservCredentials()) {
				senha = server.getAuthentication().getNickservPassword();
			}
			u.ImagePerfilUploadToServerFunction(binder, getContext(), imagem, ident, mascara, remetente, senha);

		}
		if (requestCode == 101) {
			if (output == null) {
				return;
			}
			String imagem = output.getPath();


			Upload u = new Upload();
			String remetente = binder.getService().getConnection(serverId).getNick();

			String destinatario = pagerAdapter.getItem(pager.getCurrentItem()).getName();
			String senha = "";
			if (server.getAuthentication().hasNickservCredentials()) {
				senha = server.getAuthentication().getNickservPassword();
			}
			u.ImageUploadToServerFunction(binder, getContext(), imagem, remetente, destinatario, senha);

		}

		if (requestCode == 102) {
			if (output == null) {
				return;
			}
			String imagem = output.getPath();


			Upload u = new Upload();
			String remetente = binder.getService().getConnection(serverId).getNick();

			String destinatario = pagerAdapter.getItem(pager.getCurrentItem()).getName();
			String senha = "";
			if (server.getAuthentication().hasNickservCredentials()) {
				senha = server.getAuthentication().getNickservPassword();
			}
			u.ImageHighUploadToServerFunction(binder, getContext(), imagem, remetente, destinatario, senha);

		}

		if (requestCode == 103) {
			if (data == null) {
				return;
			}
			Object videoPath = data.getExtras().get("data");
			Uri video = Uri.parse(videoPath.toString());
			Upload u = new Upload();
			String remetente = binder.getService().getConnection(serverId).getNick();

			String destinatario = pagerAdapter.getItem(pager.getCurrentItem()).getName();
			String senha = "";
			if (server.getAuthentication().hasNickservCredentials()) {
				senha = server.getAuthentication().getNickservPassword();
			}
			u.ImageUploadToServerFunctionVideo(binder, getContext(), video, remetente, destinatario, senha);
		}

		if (requestCode == 999) {
			if (data == null) {
				return;
			}
			Object audioPath = data.getExtras().get("data");

			Uri audio = Uri.parse(audioPath.toString());
			String remetente = binder.getService().getConnection(serverId).getNick();
			String destinatario = pagerAdapter.getItem(pager.getCurrentItem()).getName();

			String senha = "";
			if (server.getAuthentication().hasNickservCredentials()) {
				senha = server.getAuthentication().getNickservPassword();
			}
			Upload u = new Upload();
			u.ImageUploadToServerFunctionAudio(binder, getContext(), audio, remetente, destinatario, senha);

		}

		switch (requestCode) {
			case REQUEST_CODE_JOIN:
				joinChannelBuffer = data.getExtras().getString("channel");
				break;

			case REQUEST_CODE_USERS:
				if (data.getStringExtra("user") == null) {
					break;
				}
				Intent userIntent = new Intent(getActivity(), UserActivity.class);
				userIntent.putExtra("user", data.getStringExtra("user"));
				String find = data.getStringExtra("user").replaceAll("(!|~|&|@|%|\\+)", "");
				String mascara = binder.getService().getConnection(server.getId()).mascara.get(find);
				userIntent.putExtra("mascara", mascara);
				String ident = binder.getService().getConnection(1).ident.get(find);
				userIntent.putExtra("ident", ident);
				userIntent.putExtra("meunick", data.getStringExtra("meunick"));
				startActivityForResult(userIntent, REQUEST_CODE_USER);
				break;

			case REQUEST_CODE_USER:
				int actionId = data.getExtras().getInt("action");
				final String nickname = data.getExtras().getString("user");
				final IRCConnection connection = binder.getService().getConnection(server.getId());
				final Handler handler = new Handler();

				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						String user = nickname;
						while (user.startsWith("@") || user.startsWith("!") || user.startsWith("~") || user.startsWith("&") || user.startsWith("+") || user.startsWith(".") || user.startsWith("%")) {
							user = user.substring(1);
						}
						Conversation conversation = pagerAdapter.getItem(pager.getCurrentItem());
						final String conversationName = conversation.getName();

						switch (actionId) {
							case 1:
								final String textToInsert = user + ": ";
								handler.post(new Runnable() {
									public void run() {
										input.setText(textToInsert);
										input.setSelection(textToInsert.length());
									}
								});
								break;

							case 2:
								// Switch to or create query
								Conversation queryName = server.getConversation(user);
								apelido = user;
								if (queryName == null) {
									Query query = new Query(user);
									query.setHistorySize(binder.getService().getSettings().getHistorySize());
									server.addConversation(query);

									Intent intent = Broadcast.createConversationIntent(Broadcast.CONVERSATION_NEW, server.getId(), user);

									intent.putExtra("tipo", "1");
									binder.getService().sendBroadcast(intent);
								} else {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											pager.setCurrentItem(pagerAdapter.getPositionByName(apelido));
										}
									});
									break;

								}
								break;

							case 3:
								connection.op(conversationName, user);
								break;

							case 4:
								connection.deOp(conversationName, user);
								break;

							case 5:
								connection.voice(conversationName, user);
								break;

							case 6:
								connection.deVoice(conversationName, user);
								break;

							case 7:
								connection.kick(conversationName, user);
								break;

							case 8:
								connection.ban(conversationName, user);
								break;
							case 9:
								bloquearUsuario(user);
								break;
							case 10:
								desbloquearUsuario(user);
								break;
							default:
								break;
						}
					}

				};
				t.start();
				break;

			case REQUEST_CODE_NICK_COMPLETION:
				insertNickCompletion(input, data.getExtras().getString("user"));
				break;

			case REQUEST_CODE_ABA:
				final String aba = data.getExtras().getString("user");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pager.setCurrentItem(pagerAdapter.getPositionByName(aba));
					}
				});
				break;

			default:
				break;
		}
	}

	/**
	 * Listener for input key events
	 */
	private final OnKeyListener inputKeyListener = new OnKeyListener(

	) {
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			EmojiconEditText input = (EmojiconEditText) view;

			// Show or hide 'Search Users' icon
			if (input.getText().length() > 0) {
				Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
				if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
					usuariosButton.setImageResource(android.R.drawable.ic_menu_search);
				}
				sendButton.setImageResource(R.drawable.ic_action_send);
				foto.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

			} else {
				usuariosButton.setImageResource(R.drawable.usuarios);
				sendButton.setImageResource(android.R.drawable.ic_btn_speak_now);
				foto.setLayoutParams(new LinearLayout.LayoutParams(tamanho_icone, tamanho_icone));
			}

			// Only handle key down events
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}

			// Scrollback
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				String message = scrollback.goBack();
				if (message != null) {
					input.setText(message);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				String message = scrollback.goForward();
				if (message != null) {
					input.setText(message);
				}
				return true;
			}
			// Send message on enter
			else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (input.getText().length() > 0) {
					sendCurrentMessage();
				}
				return true;
			}
			// Nick completion
			else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				doNickCompletion(input);
				return true;
			}
			return false;
		}
	};

	/**
	 * Sends the current message
	 */
	private void sendCurrentMessage() {
		Settings settings = new Settings(getContext());
		String corTexto = "";
		String negrito = "";
		if (settings.isNegrito()) {
			negrito = "\u0002";
		}
		String corTexto_cor = "\u0003" + settings.getCorTexto();
		String corFundoTexto =  settings.getCorFundoTexto() + "";
		if (corFundoTexto.length() == 1) {
			corFundoTexto = "0" + corFundoTexto;
		}
		corTexto = corTexto_cor + ","+ corFundoTexto + negrito;
		String text = input.getText().toString();
		// Let the service process the message if it starts with a /
		if (text.startsWith("/")) {
			String testList = text.toLowerCase();
			if ((testList.indexOf("list") == 1) || (testList.indexOf("j ") == 1) || (testList.indexOf("join") == 1)) {
				Intent mIntent = new Intent(getActivity(), ListaSalas.class);
				startActivityForResult(mIntent, REQUEST_CODE_JOIN);

				TextKeyListener.clear(input.getText());
				return;
			}
			else {
				corTexto = "";
			}
		}


		sendMessage(corTexto + text);
		TextKeyListener.clear(input.getText());
	}

	/**
	 * Sends a message
	 */
	private void sendMessage(String text) {
		if (text.equals("")) {
			return;
		}
		if (binder == null) {
			return;
		}
		if (binder.getService() == null) {
			return;
		}
		if (!server.isConnected()) {
			Message message = new Message(getString(R.string.message_not_connected));
			message.setColor(0xfff44336);
			message.setIcon(R.drawable.error);
			server.getConversation(server.getSelectedConversation()).addMessage(message);
			onConversationMessage(server.getSelectedConversation());
			return;
		}
		scrollback.addMessage(text);
		Conversation conversation = pagerAdapter.getItem(pager.getCurrentItem());
		if (conversation != null) {
			if (!text.trim().startsWith("/")) {
				if (conversation.getType() != Conversation.TYPE_SERVER) {
					// Only send message when it's not sent to a server tab

					String mynick = binder.getService().getConnection(serverId).getNick();
					conversation.addMessage(new Message(text, mynick));

					binder.getService().getConnection(serverId).sendMessage(conversation.getName(), text);
				} else {
					Message message = new Message(getString(R.string.chat_only_form_channel));
					message.setColor(0xffffc107);
					message.setIcon(R.drawable.warning);
					conversation.addMessage(message);
				}
				onConversationMessage(conversation.getName());
			} else {
				// Hand message over to the command parser
				CommandParser.getInstance().parse(text, server, conversation, binder.getService());

			}
		}
	}

	/**
	 * Does the nick completion by starting the UsersActivity to select
	 * a user from a list. If the the list contains only one element it
	 * is used directly and no list is shown.
	 */
	private void doNickCompletion(EmojiconEditText input) {
		String text = input.getText().toString();

		if (text.length() <= 0) {
			return;
		}

		String words[] = text.split("[\\s,.-]+");
		if (words.length <= 0) {
			return;
		}

		// Get last word
		String currentWord = words[words.length - 1].toLowerCase();
		words[words.length - 1] = null;

		int selectionStart = input.getSelectionStart();
		int selectionEnd   = input.getSelectionEnd();
		int start          = Math.min(selectionStart, selectionEnd);
		int end            = Math.max(selectionStart, selectionEnd);

		// Check if text is selected
		boolean hasSelection = start != end;

		if (hasSelection) {
			// Text is selected by user so we take this as search term
			currentWord = text.substring(start, end);
		} else {
			// Look for word where the cursor currently is in
			start = --start > 0 ? start : 0;
			while (start > 0 && text.charAt(start) != ' ') {
				start--;
			}

			if (start < 0) {
				start = 0;
			}

			if (text.charAt(start) == ' ') {
				start++;
			}

			end = text.indexOf(' ', start);

			if (end == -1) {
				end = text.length();
			}

			currentWord = text.substring(start, end);
		}

		Conversation conversationForUserList = pagerAdapter.getItem(pager.getCurrentItem());
		String users[] = null;
		if (conversationForUserList.getType() == Conversation.TYPE_CHANNEL) {
			users = binder.getService().getConnection(server.getId()).getUsersAsStringArray(conversationForUserList.getName());
		}

		if (users == null) {
			return;
		}

		// Collect the users whose nick starts with the current word
		List<Integer> items = new ArrayList<>();
		for (int i = 0; i < users.length; i++) {
			String user = removeStatusChar(users[i].toLowerCase());
			if (user.startsWith(currentWord.toLowerCase())) {
				items.add(i);
			}
		}

		if (items.size() == 1) {
			// If only one item matches, we use it directly
			input.setSelection(start, end);
			insertNickCompletion(input, users[(items.get(0)).intValue()]);
		} else if (items.size() > 0) {
			Intent nickIntent = new Intent(getActivity(), UsersActivity.class);

			// Build array with user list
			String u[] = new String[items.size()];
			int i = 0;
			for (Integer n : items) {
				u[i++] = users[n.intValue()];
			}

			input.setSelection(start, end);
			nickIntent.putExtra("users", u);
			nickIntent.putExtra("meunick", binder.getService().getConnection(serverId).getNick());
			startActivityForResult(nickIntent, REQUEST_CODE_NICK_COMPLETION);
		}
	}

	/**
	 * Insert nick at selection
	 */
	private void insertNickCompletion(EmojiconEditText input, String nick) {
		int selectionStart = input.getSelectionStart();
		int selectionEnd = input.getSelectionEnd();
		nick = removeStatusChar(nick);

		String addString;

		if (selectionStart == 0) {
			addString = nick + ":";
		} else {
			addString = nick;
		}

		addString += " ";

		input.getText().replace(selectionStart, selectionEnd, addString, 0, addString.length());
		input.setSelection(selectionStart + addString.length());
		input.clearComposingText();

		input.post(new Runnable() {
			@Override public void run() {
				openSoftKeyboard(input); }
		});

		input.requestFocus();
	}

	private void openSoftKeyboard(View view) {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returns the nick with a leading status character removed
	 */
	private String removeStatusChar(String nick) {
		if (nick.startsWith("!")
				|| nick.startsWith("&")
				|| nick.startsWith("@")
				|| nick.startsWith("~")
				|| nick.startsWith("+")
				|| nick.startsWith("%")) {
			nick = nick.substring(1);
		}
		return nick;
	}

	private String retornarCameraPadrao(Intent intentCamera) {
		PackageManager packageManager = getContext().getPackageManager();
		String retorno = null;
		try {
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intentCamera, 0);
			retorno = activities.get(0).activityInfo.packageName;
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Habilite a câmera padrão do celular.", Toast.LENGTH_SHORT).show();
		}
		return retorno;
	}

	public void bloquearUsuario(String apelido) {
		if (binder == null) {
			return;
		}
		if (binder.getService() == null) {
			return;
		}
		String canal = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
		String bloquear_mascara = binder.getService().getConnection(1).mascara.get(apelido);
		binder.getService().getConnection(1).mascara_bloqueada.put(bloquear_mascara, apelido);
		Message message = new Message("Tu "+ getString(R.string.bloqueou) + " " + apelido + " " + getString(R.string.pelo) + " IP " + bloquear_mascara);
		message.setColor(0xfff44336);
		message.setIcon(R.drawable.info);
		server.getConversation(canal).addMessage(message);
		Intent intent_pvt = Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), canal);

		binder.getService().sendBroadcast(intent_pvt);
	}

	public void desbloquearUsuario(String apelido) {
		if (binder == null) {
			return;
		}
		if (binder.getService() == null) {
			return;
		}
		String canal = pagerAdapter.getPageTitle(pager.getCurrentItem()).toString();
		String bloquear_mascara = binder.getService().getConnection(1).mascara.get(apelido);
		binder.getService().getConnection(1).mascara_bloqueada.remove(bloquear_mascara);
		Message message = new Message("Tu "+ getString(R.string.desbloqueou) + " " + apelido + " " + getString(R.string.pelo) + " IP " + bloquear_mascara);
		message.setColor(0xff4caf50);
		message.setIcon(R.drawable.info);
		server.getConversation(canal).addMessage(message);
		Intent intent_pvt = Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), canal);

		binder.getService().sendBroadcast(intent_pvt);
	}
}
