/*
 * Runs the main notebook screen. A drawer lists local folders from the database and email folders
 * found on disk, and the chosen folder fills a swipeable note list. Views are built only once
 * write-storage permission is held, either directly in onCreate or after the permission result
 * arrives. A background cache sync runs at startup and on pull-to-refresh: when it starts it drops
 * all file watchers, and when it finishes it reloads the list and watches each note directory,
 * whose change events all funnel through one Handler message that reloads the adapter. Note rows
 * offer open, export, delete, info and label actions, and a long press starts an action mode for
 * moving, deleting or selecting many notes at once.
 */
package com.quadavex.notebook.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.quadavex.noqrqebook.R;
import com.quadavex.notebook.AnotherWriter;
import com.quadavex.notebook.StorageDirs;
import com.quadavex.notebook.adapter.NoteAdapter;
import com.quadavex.notebook.adapter.NoteDirAdapter;
import com.quadavex.notebook.browser.BrowserFragment;
import com.quadavex.notebook.db.NotebookDao;
import com.quadavex.notebook.dialog.AboutDialog;
import com.quadavex.notebook.dialog.DirDialog;
import com.quadavex.notebook.dialog.LabelSettingFragment;
import com.quadavex.notebook.dialog.LoadingDialog;
import com.quadavex.notebook.handwrite.element.WordEditor;
import com.quadavex.notebook.handwrite.export.ExportDialog;
import com.quadavex.notebook.handwrite.io.LoadStrokesTask;
import com.quadavex.notebook.handwrite.io.TaskCallback;
import com.quadavex.notebook.task.CacheSyncTask;
import com.quadavex.notebook.task.UpdateChecker;
import com.quadavex.notebook.utils.CommonUtil;
import com.quadavex.notebook.utils.DensityUtil;
import com.quadavex.notebook.utils.DeviceUtils;
import com.tubb.smrv.SwipeMenuRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity {
    private final static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Created on the first settings click and reused for every later click.
	 */
	private AboutDialog aboutDialog;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; a second press
	 * within 2000 ms of it finishes the activity.
	 */
	private long lastBackPressTime;
    /**
     * Set in initViews when the layout has a two-pane container; decides whether a tapped note
     * opens in a fragment beside the list or in a new activity.
     */
    private boolean isTwoPane;
    NoteAdapter noteAdapter;
	SwipeMenuRecyclerView recyclerView;
	String currentDirId;//选中的目录id
	String currentTitle;//选中的目录名称
	SwipeRefreshLayout swipeRefreshLayout;
	FloatingActionButton fab;
    /**
     * Maps a watched directory path to its observer, so each path has at most one observer.
     * Holding the observers here also keeps them reachable, since a FileObserver that is garbage
     * collected stops delivering events.
     */
    Map<String, FileObserver> fileObservers = new HashMap<>();
	/**
	 * The single stroke-loading task used for export; a new one is made only when none exists or
	 * the previous one has finished.
	 */
	LoadStrokesTask loadTask;
	MainActivity mainActivity;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Kept so the anonymous listeners below can refer to the activity without qualifying this.
	    mainActivity = MainActivity.this;
	    setContentView(R.layout.activity_main);

        // Views are built here only when the permission is already held; otherwise initViews waits
        // for onRequestPermissionsResult with request code 8.
        boolean storageGranted = true;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
		    storageGranted = false;
		    // When no rationale is due, the explanatory dialog is shown and the request comes from
		    // its grant button; otherwise the request is made right away. Both paths use request
		    // code 8, which onRequestPermissionsResult checks.
		    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
				    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    requestStoragePermission();
		    } else {
			    ActivityCompat.requestPermissions(MainActivity.this,
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
		    }
	    }
	    if (storageGranted) {
	        initViews();
        }

	    // Restores the folder saved in onSaveInstanceState under the same two keys. The title
	    // changes either way, but the adapter is only repointed when initViews has already run and
	    // created it.
	    if (savedInstanceState != null) {
		    currentTitle = savedInstanceState.getString("cKey");
		    currentDirId = savedInstanceState.getString("_id");
		    setTitle(currentTitle);

		    if (noteAdapter != null) {
			    // The single filter entry selects notes by folder id; currentDirId is null when
			    // the default folder, which refreshDirs adds with a null id, was the one selected.
			    noteAdapter.setSource(new HashMap<String, String>(1) {
				    {
					    put(NoteAdapter.FilterKey.dir.name(), currentDirId);
				    }
			    }, StorageDirs.getPreviewDir(mainActivity));
		    }
	    }

	    if (UpdateChecker.isNeverCheckUpdate(this)) {
		    new UpdateChecker(this, false).execute();
	    }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("_id", currentDirId);
		outState.putString("cKey", currentTitle);
	}

	/**
	 * Builds every view and listener, then posts the first cache sync. It reads the preview and
	 * email directories, so it runs only once storage permission is held, from onCreate or from
	 * onRequestPermissionsResult.
	 */
	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Starts on the default folder title; a restored or clicked folder replaces it later.
		setTitle(getString(R.string.default_dir));

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// New notes go to the currently selected folder: its id is passed as is, null for
				// the default folder, with editor type 6.
				Intent intent = new Intent(mainActivity, BrowseOrEditActivity.class);
				intent.putExtra("file_dir_id", currentDirId);
				intent.putExtra("editor_type", 6);
				startActivity(intent);
			}
		});
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
				this, drawer, toolbar, 0, 0);
		drawer.addDrawerListener(toggle);
		// 同步抽屉指示器状态
		toggle.syncState();

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#ffff8800"), Color.parseColor("#ff99cc00"),
				Color.parseColor("#ff00ddff"), Color.parseColor("#ffcc0000"));
		// Pull-to-refresh repeats the same sync and watcher setup as the first sync, which is
		// posted at the end of this method.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				CacheSyncTask syncTask = new CacheSyncTask(MainActivity.this, new CacheSyncTask.CacheSyncListener() {
					@Override
					public void onStart() {
						// All watchers are stopped and cleared while the sync runs, so no watcher
						// event triggers a reload in that time; onFinish reloads once and watches
						// again.
						swipeRefreshLayout.setRefreshing(true);
						stopAllWatchers();
					}

					@Override
					public void onFinish() {
						swipeRefreshLayout.setRefreshing(false);
						if (noteAdapter != null) {
							noteAdapter.reload();
						}
						// Each directory the adapter reports gets one observer for create, delete
						// and modify events. Paths already in fileObservers are skipped, so
						// repeated syncs never stack observers on one path.
						File[] dirs = noteAdapter.dirs;
						if (dirs != null) {
							for (File dirFile : dirs) {
								final String filePath = dirFile.getPath();
								if (!fileObservers.containsKey(filePath)) {
									FileObserver observer = new FileObserver(filePath,
											FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY) {
										@Override
										public void onEvent(int event, String path) {
											// onEvent runs on a background thread, so the reload
											// is handed to the main-thread handler as message 9999
											// instead of touching the adapter here.
											handler.sendEmptyMessage(9999);
										}
									};
									observer.startWatching();
									fileObservers.put(filePath, observer);
								}
							}
						}
					}
				});
				// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread
				// pool lets the sync run alongside other tasks such as the update check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					syncTask.execute((Void) null);
				}
			}
		});

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// The shorter screen side, so the computed content width comes out the same in either
		// orientation.
		int smallestWidth = screenWidth < screenHeight ? screenWidth : screenHeight;

		if (findViewById(R.id.twopane_container) != null) {
			// If the detail container view is present, the
			// activity is in two-pane mode.
			isTwoPane = true;
			// Two-pane width is a quarter of the shorter side minus 16 dp padding on each edge.
			// For example, 1200 px at density 2 gives 300 - 64 = 236 px. The drawer takes a third
			// of the screen width.
			AnotherWriter.contentWidth = smallestWidth * 0.25f
					- DensityUtil.dpToPx(this, 16f) * 2;
			setDrawerWidth(screenWidth / 3);
		} else {
			// Single-pane is locked to portrait and uses the shorter side minus the horizontal
			// margin on both sides. The drawer is narrowed to a third of the width only when the
			// screen is currently wider than it is tall.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AnotherWriter.contentWidth = (float) smallestWidth -
					getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
			if (screenWidth > screenHeight) {
				setDrawerWidth(screenWidth/3);
			}
		}
		AnotherWriter.screenMode = isTwoPane ? AnotherWriter.ScreenLayout.LAYOUT_LARGE : AnotherWriter.ScreenLayout.LAYOUT_XLARGE;

		File previewDir = StorageDirs.getPreviewDir(this);
	    // The adapter must exist before the restore step in onCreate, which only repoints it when
	    // it is non-null.
	    noteAdapter = new NoteAdapter(this, previewDir);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.note_items);
        recyclerView.setAdapter(noteAdapter);
		com.github.divider.DividerDecoration dividerDecoration = com.github.divider.DividerBuilder.with(this)
				.option()
				.build();
		recyclerView.addItemDecoration(dividerDecoration);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
		// A long press starts the selection action mode only when the listener is passed false;
		// the callback below then switches the adapter into selection mode.
		noteAdapter.longPressListener = new NoteAdapter.OnLongPressListener() {
			@Override
			public void onLongPress(boolean selected) {
				if (!selected) {
					getDelegate().startSupportActionMode(actionModeCallback);
				}
			}
		};
        noteAdapter.clickListener = itemClickListener;

		//左侧目录列表
		final ExpandableListView dirListView =
				(ExpandableListView) findViewById(R.id.notesDir);
        @SuppressLint("InflateParams") View drawerHeader =
				LayoutInflater.from(this).inflate(R.layout.nav_header_main, null);
		dirListView.addHeaderView(drawerHeader);
		// Long-pressing in the first group, local folders, opens the folder dialog and refreshes
		// the drawer when it is confirmed. Any higher group is refused with a toast, and the press
		// is left unconsumed.
		dirListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed = false;
				// position counts the header view added above, so it is converted to a packed
				// group and child position before the group is checked.
				long packedPosition = dirListView.getExpandableListPosition(position);
				int itemType = ExpandableListView.getPackedPositionType(packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
				if (groupPosition > 0) {
					Toast.makeText(MainActivity.this, R.string.net_dir_edit_not_allowed,
							Toast.LENGTH_SHORT).show();
				} else {
					DirDialog dialog = new DirDialog();
					dialog.listener = new DirDialog.DirDialogListener() {
						@Override
						public void onConfirm() {
							refreshDirs();
						}
					};
					dialog.setCancelable(false);
					dialog.show(getSupportFragmentManager(), "localDir");
					consumed = true;
				}
				return consumed;
			}
		});
		dirListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The outer index of childList matches the group order built in refreshDirs: index
				// 0 holds local folders and index 1 holds email folders.
				Map<String, String> dir = childList.get(groupPosition).get(childPosition);
				// A local folder filters the list by its database id, which is null for the
				// default entry, and shows the add button again.
				if (groupPosition == 0) {
					fab.setVisibility(View.VISIBLE);
					currentDirId = dir.get("_id");
					currentTitle = dir.get("cKey");
					setTitle(currentTitle);
					noteAdapter.setSource(new HashMap<String, String>(1) {
						{
							put(NoteAdapter.FilterKey.dir.name(), currentDirId);
						}
					}, StorageDirs.getPreviewDir(MainActivity.this));
				} else if (groupPosition == 1) {
					// An email folder hides the add button and lists the directory of the same
					// name under the preview root. That directory is watched for changes unless it
					// is already watched.
					String dirName = dir.get("cKey");
					setTitle(dirName);
					fab.setVisibility(View.GONE);
					File previewRoot = StorageDirs.getPreviewDir(MainActivity.this);
                    File dirFile = new File(previewRoot, dirName);
					String path = dirFile.toString();
					if (!fileObservers.containsKey(path)) {
						FileObserver observer = new FileObserver(path,
								FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY) {
							@Override
							public void onEvent(int event, String pathname) {
								handler.sendEmptyMessage(9999);
							}
						};
						observer.startWatching();
						fileObservers.put(path, observer);
					}
					noteAdapter.setSource(null, dirFile);
				}
				((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
				return true;
			}
		});

        // The adapter keeps references to groupList and childList, so refreshDirs refills those
        // same lists in place and then notifies it.
        dirAdapter = new NoteDirAdapter(this, groupList,
                new String[] {"gKey"}, new int[] {R.id.itemName},
                childList,
                new String[] {"cKey"}, new int[] {R.id.itemName});
		dirListView.setAdapter(dirAdapter);
		refreshDirs();

		// 布局初始化完毕后再开始同步，以便显示加载动画
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				CacheSyncTask syncTask = new CacheSyncTask(MainActivity.this, new CacheSyncTask.CacheSyncListener() {
					@Override
					public void onStart() {
						swipeRefreshLayout.setRefreshing(true);
						stopAllWatchers();
                    }

					@Override
					public void onFinish() {
						swipeRefreshLayout.setRefreshing(false);
						if (noteAdapter != null) {
							noteAdapter.reload();
						}
						File[] dirs = noteAdapter.dirs;
						if (dirs != null) {
							for (File dirFile : dirs) {
								final String filePath = dirFile.getPath();
								if (!fileObservers.containsKey(filePath)) {
									FileObserver observer = new FileObserver(filePath,
                                            FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY) {
										@Override
										public void onEvent(int event, String path) {
											handler.sendEmptyMessage(9999);
										}
									};
									observer.startWatching();
									fileObservers.put(filePath, observer);
								}
							}
						}
					}
				});
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					syncTask.execute((Void) null);
				}
            }
        });
    }

	/**
	 * Sets the drawer panel's layout width in pixels; the nav_view root must be a RelativeLayout
	 * or the cast fails.
	 */
	private void setDrawerWidth(int drawerWidth) {
		RelativeLayout leftDrawer = (RelativeLayout) findViewById(R.id.nav_view);
		ViewGroup.LayoutParams params = leftDrawer.getLayoutParams();
		params.width = drawerWidth;
		leftDrawer.setLayoutParams(params);
	}

    /**
     * Rebuilds both drawer groups: group names from the string array, then child lists in the same
     * order, local folders first and email folders second. It needs dirAdapter, so it runs only
     * after initViews has created it.
     */
    final void refreshDirs() {
	    String[] groups = getResources().getStringArray(R.array.note_dir_group);
	    // 加载路径列表
	    groupList.clear();
	    for (String groupName : groups) {
		    Map<String, String> groupItem = new HashMap<String, String>(1) {
			    {
				    put("gKey", groupName);
			    }
		    };
		    groupList.add(groupItem);
	    }

	    // The default folder is put first with a null id; selecting it sets currentDirId to null,
	    // which the add button and the folder filter pass on unchanged.
	    List<Map<String, String>> localFolders = NotebookDao.loadFolders();
	    localFolders.add(0, new HashMap<String, String>(1) {
		    {
			    put("_id", null);
			    put("cKey", getString(R.string.default_dir));
		    }
	    });
	    // listFiles returns null if the email directory cannot be listed; the group then stays empty.
	    File[] emailDirs = StorageDirs.getEmailDir().listFiles(new FileFilter() {
		    @Override
		    public boolean accept(File file) {
			    return file.isDirectory();
		    }
	    });
	    List<Map<String, String>> emailFolders = new ArrayList<>();
	    // Each email folder keeps its full path under emailDir and its name under cKey, the key
	    // the adapter displays.
	    for (final File file : emailDirs != null ? emailDirs : new File[0]) {
		    emailFolders.add(new HashMap<String, String>(1) {
			    {
				    put("emailDir", file.getPath());
				    put("cKey", file.getName());
			    }
		    });
	    }
	    // The child lists are added at indices 0 and 1 to line up with the first two group names.
	    childList.clear();
	    childList.add(localFolders);
	    childList.add(emailFolders);
	    dirAdapter.notifyDataSetChanged();
    }

	/**
	 * Explains why storage is needed. Grant requests the permission with code 8 if it is still
	 * missing, while cancel shows this same dialog again, so the dialog keeps returning until
	 * grant is pressed.
	 */
	private void requestStoragePermission() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.write_storage_permission)
				.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (ContextCompat.checkSelfPermission(MainActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MainActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestStoragePermission();
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a result for request code 8 whose first entry is granted builds the views; a denial
		// builds nothing.
		if (requestCode == 8 && grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the drawer buttons, matched by view id. The first switch performs the
     * action, and the second closes the drawer afterwards for settings and about.
     */
    public void onBtnClick(View view) {
	    switch (view.getId()) {
		    case R.id.action_settings:
			    MobclickAgent.onEvent(MainActivity.this, "action_about");
			    if (aboutDialog == null) {
				    aboutDialog = new AboutDialog(this);
			    }
			    aboutDialog.show();
			    break;
		    case R.id.action_exit:
			    MobclickAgent.onEvent(MainActivity.this, "action_exit");
			    // Reports the exit to the analytics agent before the activity finishes.
			    MobclickAgent.onKillProcess(this);
			    this.finish();
			    break;
	    }

	    switch (view.getId()) {
		    case R.id.action_settings:
			case R.id.action_about:
				((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
			    break;
	    }
    }

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			// For example, a press at t=0 shows the toast, a press at 1500 ms exits, but a press
			// at 2500 ms only shows the toast again and resets the timer.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(getApplicationContext(),
						R.string.press_back_again_exit, Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				MobclickAgent.onKillProcess(this);
				this.finish();
			}
		}
	}

	/**
	 * Stops each observer and empties the map, so a later registration finds no path and creates a
	 * fresh observer. Runs when a sync starts and when the activity is destroyed.
	 */
	void stopAllWatchers() {
        for(Map.Entry<String, FileObserver> entry : fileObservers.entrySet()) {
            entry.getValue().stopWatching();
       }
       fileObservers.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAllWatchers();
    }

	/**
	 * Handles taps on the buttons and content inside a note row, chosen by the tapped view's id;
	 * note is that row's item and position is its index in noteAdapter.notes.
	 */
	private NoteAdapter.OnItemClickListener itemClickListener = new NoteAdapter.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position, NoteAdapter.NoteItem note) {
			switch (view.getId()) {
				case R.id.export_btn:
					final File sourceFile = note.storageFile;
					// A running task is kept rather than replaced, so a second tap while it loads
					// only shows the toast below.
					if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
						final LoadingDialog loadingDialog = LoadingDialog.obtain(getString(R.string.load_file),
								getString(R.string.loading));
						// Cancelling the loading dialog cancels the task in flight and closes the
						// dialog.
						loadingDialog.cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								loadTask.cancel(true);
								CommonUtil.dismissIfShowing(loadingDialog);
							}
						};
						loadTask = new LoadStrokesTask(mainActivity, loadingDialog, new TaskCallback() {
							@Override
							public void onStart() {

							}

							@Override
							public void onResult(Object result) {
								// The result is a list of pages, each a Pair whose second value
								// holds the stroke items. Only the first page is laid out for
								// export, and an empty list shows nothing.
								List strokePages = (List) result;
								if (strokePages.size() > 0) {
									Resources resources = mainActivity.getResources();
									DisplayMetrics metrics = resources.getDisplayMetrics();
									int pageWidth = metrics.widthPixels;
									int controlPanelHeight = resources.getDimensionPixelSize(R.dimen.control_panel_height);
									// The page height excludes the action bar and the control panel, so
									// the export uses the same area the editor shows on screen.
									int pageHeight = metrics.heightPixels - controlPanelHeight
											- mainActivity.findViewById(R.id.toolbar).getHeight();
									Pair firstPage = (Pair) strokePages.get(0);
									WordEditor editor = new WordEditor();
									editor.setItems((List) firstPage.second);
									editor.maxWidth = pageWidth;
									editor.maxHeight = pageHeight;
									editor.computeLineIndex(0);
									new ExportDialog().showExportDialog(mainActivity, editor, sourceFile);
								}
							}

							@Override
							public void onCancel() {

							}
						});
					}
					// After the block above, the task is either a new PENDING one, which starts
					// here with the note's file, or an earlier one still RUNNING, which only gets
					// a toast.
					if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
						Toast.makeText(mainActivity, R.string.loading, Toast.LENGTH_SHORT).show();
					} else if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
						if (DeviceUtils.canExecuteOnExecutor()) {
							loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{sourceFile});
						} else {
							loadTask.execute(new File[]{sourceFile});
						}
					}
					break;
				case R.id.smContentView:
				case R.id.img:
					// Outside selection mode a tap opens the note, beside the list in two-pane
					// mode or in BrowseOrEditActivity with editor type 7 otherwise. In selection
					// mode it toggles the note's check and redraws only that row.
					if (!noteAdapter.selectionMode) {
						if (isTwoPane) {
							BrowserFragment browserFragment = new BrowserFragment();
							Bundle bundle = new Bundle();
							bundle.putSerializable("sf_load_file", note.storageFile);
							bundle.putString("file_dir_id", note.folderId);
							browserFragment.setArguments(bundle);
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.twopane_container, browserFragment);
							ft.commit();
						} else {
							Intent intent = new Intent(mainActivity, BrowseOrEditActivity.class);
							intent.putExtra("sf_load_file", note.storageFile);
							intent.putExtra("editor_type", 7);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
					} else {
						note.checked = !note.checked;
						noteAdapter.notes.set(position, note);
						noteAdapter.notifyItemChanged(position);
					}
					break;
				case R.id.del_btn:
					new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.delete)
							.setMessage(R.string.delete_warnning_msg)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Deletion finishes before the list reloads, so the reloaded
									// list no longer contains the note.
									deleteNote(note);
									dialog.dismiss();
									noteAdapter.reload();
								}
							})
							.create().show();
					break;
				case R.id.note_info:
					String fileName = note.fileName;
					// The whole file name is passed as the creation time and the part after its
					// first '-' as the modification time; with no '-', indexOf returns -1 and both
					// are the whole name.
					String createTime = fileName;
					String modifyTime = fileName.substring(fileName.indexOf("-") + 1);
					// The location and size shown are those of the .gzip copy when one exists.
					File file = resolveFile(note.storageFile);
					StringBuilder infoBuilder = new StringBuilder();
					infoBuilder.append(mainActivity.getString(R.string.create_time))
							.append(":")
							.append(CommonUtil.formatTimestamp(createTime))
							.append("\n")
							.append(mainActivity.getString(R.string.modify_time))
							.append(":")
							.append(CommonUtil.formatTimestamp(modifyTime))
							.append("\n")
							.append(mainActivity.getString(R.string.file_location))
							.append(":")
							.append(file.toString())
							.append("\n")
							.append(mainActivity.getString(R.string.file_size))
							.append(":");
					long length = file.length();
					String sizeText;
					// Sizes use binary units: 1073741824 is 1024³ and 1048576 is 1024². MB and KB
					// values over 100 drop the decimal, so 5,500,000 bytes gives 5.2 MB and
					// 150,000,000 gives 143 MB. Anything under 1024 bytes prints a whole count of
					// bytes.
					if (length >= 1073741824L) {
						sizeText = String.format("%.1f GB", length / 1073741824F);
					} else if (length >= 1048576L) {
						float megabytes = length / 1048576F;
						sizeText = String.format(megabytes > 100.0F ? "%.0f MB" : "%.1f MB", megabytes);
					} else if (length >= 1024L) {
						float kilobytes = length / 1024.0F;
						sizeText = String.format(kilobytes > 100.0F ? "%.0f KB" : "%.1f KB", kilobytes);
					} else {
						sizeText = String.format("%d B", length);
					}
					infoBuilder.append(sizeText)
							.append("\n");
					new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.note_detail)
							.setMessage(infoBuilder.toString())
							.setCancelable(false)
							.setNegativeButton(R.string.i_know, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.create().show();
					break;
				case R.id.note_label:
					LabelSettingFragment labelSettingFragment = new LabelSettingFragment();
					labelSettingFragment.listener = new LabelSettingFragment.LabelChangeListener() {
						@Override
						public void onChanged() {
							noteAdapter.reload();
						}
					};
					Bundle args = new Bundle();
					// The label dialog is keyed by the note's title, passed as binName, and the
					// list reloads whenever the dialog reports a change.
					args.putString("binName", note.title);
					labelSettingFragment.setArguments(args);
					labelSettingFragment.show(mainActivity.getSupportFragmentManager(), "setting");
					break;
			}
		}
	};

	/**
	 * Drives multi-select. Preparing the mode puts the list and adapter into selection mode, and
	 * destroying it leaves selection mode. Move and delete also leave it themselves and finish the
	 * mode once they succeed.
	 */
	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			recyclerView.setActionMode(true);
			noteAdapter.selectionMode = true;
			// Each prepare clears every check and the select-all flag, so the mode starts with
			// nothing selected.
			noteAdapter.allSelected = false;
			int size = noteAdapter.notes.size();
			for (int i = 0; i < size; i++) {
				NoteAdapter.NoteItem note = noteAdapter.notes.get(i);
				note.checked = false;
				noteAdapter.notes.set(i, note);
			}
			noteAdapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			recyclerView.setActionMode(false);
			noteAdapter.selectionMode = false;
			noteAdapter.notifyDataSetChanged();
			mode.finish();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.moveFile:
					// Captures the selection before the folder dialog opens, so the move applies
					// to the notes checked at this moment.
					final List<NoteAdapter.NoteItem> notes = noteAdapter.getSelectedNotes();
					List<Map<String, String>> folders = NotebookDao.loadFolders();
					folders.add(0, new HashMap<String, String>(1) {
						{
							put("_id", null);
							put("cKey", getString(R.string.default_dir));
						}
					});
					// names and ids are parallel arrays in folder order, so the clicked index
					// picks both the label shown and the id saved; index 0 is the default folder
					// with a null id.
					final String[] names = new String[folders.size()];
					final String[] ids = new String[folders.size()];
					for (int i = 0; i < names.length; i++) {
						names[i] = folders.get(i).get("cKey");
						ids[i] = folders.get(i).get("_id");
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.action_move_files);
					builder.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which >= 0) {
								String dirId = ids[which];
								// On failure a toast appears and the mode stays open with its
								// selection kept; on success the list reloads and selection mode
								// ends.
								if (!NotebookDao.saveFilesToFolder(notes, dirId)) {
									Toast.makeText(mainActivity, R.string.action_failed, Toast.LENGTH_SHORT).show();
								} else {
									noteAdapter.reload();
									recyclerView.setActionMode(false);
									noteAdapter.selectionMode = false;
									mode.finish();
								}
							}
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
				case R.id.delFile:
					final List<NoteAdapter.NoteItem> notesToDelete = noteAdapter.getSelectedNotes();
					new AlertDialog.Builder(mainActivity)
							.setTitle(R.string.delete)
							.setMessage(R.string.delete_warnning_msg)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									deleteNotes(notesToDelete);
									dialog.dismiss();
									noteAdapter.reload();
									recyclerView.setActionMode(false);
									noteAdapter.selectionMode = false;
									mode.finish();
								}
							})
							.create().show();
					break;
				case R.id.selectAllFile:
					int count = noteAdapter.notes.size();
					// Toggles: the first press checks every note and the next unchecks them all,
					// whatever was checked by hand.
					noteAdapter.allSelected = !noteAdapter.allSelected;
					for (int i = 0; i < count; i++) {
						NoteAdapter.NoteItem selected = noteAdapter.notes.get(i);
						selected.checked = noteAdapter.allSelected;
						noteAdapter.notes.set(i, selected);
					}
					noteAdapter.notifyDataSetChanged();
					break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_folder_edit, menu);
			mode.setTitle(R.string.action_files);
			return true;
		}
	};

	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads the list each time the screen resumes.
        handler.sendEmptyMessage(9999);
    }

	/**
	 * Created on the main thread while the activity is constructed, so its messages run there.
	 * Message 9999 reloads the list and comes from onResume and from every FileObserver event.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}
			switch (msg.what) {
				case 9999:
					if (noteAdapter != null) {
						noteAdapter.reload();
					}
					break;
			}
		}
	};

	/**
	 * Deletes the notes one by one in list order, each exactly as deleteNote does.
	 */
	public static void deleteNotes(List<NoteAdapter.NoteItem> notes) {
		for (NoteAdapter.NoteItem note : notes) {
			deleteNote(note);
		}
	}

	/**
	 * Removes the note file, preferring its .gzip copy, then its note directory, every preview
	 * image in its parent directory, and its rows in table_folder_file_mapper matched by title.
	 * File errors are swallowed, so the database rows are still deleted when a file cannot be.
	 */
	public static void deleteNote(final NoteAdapter.NoteItem note) {
		FileUtils.deleteQuietly(resolveFile(note.storageFile));
		try {
			FileUtils.deleteDirectory(note.noteDir);
		} catch (IOException ignore) {
		}
		// For example, the title n1 matches n1-0.jpg but not n10-0.jpg, since the title must be
		// followed directly by '-'.
		File[] previews = note.parentDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Any ".jpg" in the parent directory named as the note title, "-" and more counts
                // as one of its previews.
                return filename.startsWith(note.title + "-") && filename.endsWith(".jpg");
            }
        });
		for (File preview : previews) {
			FileUtils.deleteQuietly(preview);
		}
		NotebookDao.getHelper().getWritableDatabase()
				.delete("table_folder_file_mapper", " file_name = ? ",
						new String[]{note.title});
	}

	/**
	 * Returns the sibling path with '.gzip' appended when that is an existing regular file, and
	 * the given path otherwise; for example, notes/a becomes notes/a.gzip only if that file
	 * exists.
	 */
	private static File resolveFile(File source) {
		File gzipFile = new File(source.getPath() + ".gzip");
		if (gzipFile.exists() && gzipFile.isFile()) {
			return gzipFile;
		} else {
			return source;
		}
	}

	//左侧目录
    private SimpleExpandableListAdapter dirAdapter;
    /**
     * Drawer group rows, one map per group with the name under gKey; childList holds one child
     * list per group at the same index.
     */
    private List<Map<String, String>> groupList = new ArrayList<>(2);
    List<List<Map<String, String>>> childList = new ArrayList<>();
}
