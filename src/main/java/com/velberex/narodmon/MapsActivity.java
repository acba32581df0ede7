/*
 * Shows sensor devices and webcams on a Google map around a start point, and lets the user open a
 * device or camera screen from its marker. onCreate reads an optional target point and pending
 * device id from the intent and asks for the map. onMapReady wires the buttons, centres the camera
 * and draws the markers. Each time the camera settles, a delayed runnable sends the visible bounds
 * to the server. Replies come back as local broadcasts; handleServerMessage dispatches them by
 * result type, refills the device, camera and sensor lists, and redraws the markers. The loading
 * and mapRefreshing flags drive the progress bar, and whenever updateProgress finds both clear it
 * tries to open a pending device's info window.
 */
package com.velberex.narodmon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.velberex.narodmon.AppUtils.getDouble;
import static com.velberex.narodmon.AppUtils.logMessage;
import static com.velberex.narodmon.AppUtils.putDouble;
import static com.velberex.narodmon.AppUtils.saveActiveTime;
import static com.velberex.narodmon.AppUtils.showToast;
import static java.lang.Math.max;
import static java.lang.Math.min;

/* Экран с картой
 * начальным значеним центра является собственное местоположение (из настроек)
 * при тапе на окно датчика открываем MainActivity
 * при тапе на окно камеры открываем WebcamNewActivity
 * */

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback {

    /**
     * Static, so it is shared across instances of this screen. onCreate overwrites it from each
     * new intent, and moveToMyLocation clears it after the first jump to it.
     */
    private static LatLng targetLocation;//значение можно изменить обратно в null после перемещения камеры
    private ImageButton backButton;
    private ProgressBar progressBar;
    private Runnable refreshRunnable;
    private BroadcastReceiver serverReceiver;
    private ImageButton refreshButton;
    private GoogleMap map;
    private Handler handler;
    private Picasso picasso;

    /**
     * True while a server request sent from this screen is outstanding. Together with
     * mapRefreshing it decides in updateProgress whether the spinner or the refresh button is
     * shown.
     */
    private boolean loading = false;
    private LatLng myLocation = null;
    /**
     * Set to false whenever the map is cleared or set up, so moveToMyLocation adds the
     * own-location marker again after a redraw.
     */
    private boolean myLocationAdded = false;
    /**
     * Holds the device markers and the own-location marker, which openPendingDevice searches.
     * Camera markers are not added here.
     */
    private final List<Marker> markers = new ArrayList<>();
    private final List<DeviceItem> deviceList = new ArrayList<>();
    private final List<DeviceItem> cameraList = new ArrayList<>();
    private final List<DeviceItem> sensorList = new ArrayList<>();
    private Transformation imageTransform;
    private BitmapDrawable errorDrawable;
    private BitmapDrawable downloadDrawable;
    /**
     * Marker whose sensor list was last requested. The case 19 reply reopens its info window when
     * it still belongs to the answered device.
     */
    private Marker selectedMarker;
    /**
     * Device id from the intent whose info window is opened once its marker exists; 0 means none.
     */
    private int pendingDeviceId = 0;
    /**
     * False while an info window is open, so the delayed bounds request skips one run instead of
     * redrawing the map under the window.
     */
    private boolean cameraMoveAllowed = true;
    /**
     * True between camera idle and the delayed runnable firing, which keeps the spinner visible
     * during the 2 s wait.
     */
    private boolean mapRefreshing = false;
    private SharedPreferences preferences;
    private boolean seekMode = false;//вкл/выкл отображение места поиска
    /**
     * Remembers whether the intent carried a target, because targetLocation itself is cleared
     * after the first camera jump.
     */
    private boolean hasTarget = false;//есть начальные координаты

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so map stays null until then, and everything that touches it
        // is wired there.
        mapFragment.getMapAsync(this);//в вызывающей activity реализовать обработчик готовности карты onMapReady
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        picasso = Picasso.get();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        handler = new Handler();
        //загрузка иконок для маркеров с плеером
        errorDrawable = new BitmapDrawable(getResources(), drawIconWithBackground(this, R.drawable.ic_error_outline, textPaint));
        // Both drawables are black 16:9 frames with a centred icon. Picasso uses them as the error
        // image and the placeholder while a camera snapshot loads into the info window.
        downloadDrawable = new BitmapDrawable(getResources(), drawIconWithBackground(this, R.drawable.ic_file_download, textPaint));
        // Applied to every camera image load in the info window.
        imageTransform = new Crop16x9Transformation();

        //настройка стартового значения,например из предыдущего экрана с данными  на карте
        progressBar = (ProgressBar) findViewById(R.id.mpsRefreshBar);
        refreshButton = (ImageButton) findViewById(R.id.mpsRefresh);
        backButton = (ImageButton) findViewById(R.id.mpsBack);
        cameraMoveAllowed = true;
        mapRefreshing = false;
        // seek_mode decides, in handleServerMessage and moveToMyLocation, whether fresh server
        // coordinates replace the stored own location.
        seekMode = preferences.getBoolean("seek_mode", false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            double lat = extras.getDouble("lat", 0);
            double lng = extras.getDouble("lng", 0);
            pendingDeviceId = extras.getInt("dev_id", 0);
            // Both coordinates 0 means no target. For example, an intent with only dev_id opens
            // the map at the own location and still opens that device's window later.
            if (lat == 0 && lng == 0) {
                targetLocation = null;
                hasTarget = false;
            } else {
                targetLocation = new LatLng(lat, lng);//настраиваем вход на стартовые значения центра
                hasTarget = true;
            }
        } else {
            targetLocation = null;
            hasTarget = false;
        }

        // Runs 2 s after the camera settles, reads the visible region and asks the server for the
        // devices inside it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // When an info window is open, the request is skipped once and the flag is
                // restored, so the next camera stop refreshes again.
                if (map != null && cameraMoveAllowed) {
                    logMessage("MapActivity", "run coordinates check");
                    LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                    LatLng northeast = latLngBounds.northeast;//правый верхний
                    LatLng southwest = latLngBounds.southwest;//левый нижний
                    requestMapBounds(northeast, southwest);
                } else
                    cameraMoveAllowed = true;//вернули значение после отработки
                // Cleared in both branches, so the spinner stops even when no request was sent.
                mapRefreshing = false;
                updateProgress();
            }
        };
        // Receives this screen's server replies. The action string matches the one every request
        // here passes to ServerMessage.
        serverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("HttpMapsActivity")) {
                    handleServerMessage(new ServerMessage(intent.getStringExtra("extra_result")));
                }
            }
        };

        saveActiveTime(preferences);//обновление таймера простоя
    }

    /**
     * Dispatches a server reply by the result type set when its request was built: 7 for own
     * location, 18 for map bounds, 19 for a device's sensors. Each handled branch clears both
     * progress flags, and an empty answer only clears them. A non-empty error text is shown as a
     * toast afterwards.
     */
    private void handleServerMessage(ServerMessage msg) {
        if (msg.answer.isEmpty()) {
            loading = false;
            mapRefreshing = false;
        } else {
            switch (msg.resultType) {
                case 0:
                    loading = false;
                    mapRefreshing = false;
                    break;

                case 7:
                    logMessage("MapActivity", "wfUserLocation");
                    try {
                        JSONObject jo = new JSONObject(msg.answer);
                        // A reply without both keys leaves the stored coordinates and the camera
                        // untouched but still ends the loading state.
                        if (jo.has("lat") && jo.has("lng")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            double newLat = jo.getDouble("lat");
                            double newLan = jo.getDouble("lng");
                            if (seekMode) {//в режиме вкл . поиска не пишем местоут! пишем только искомое место
                                //пишем настоящее местоположение для  дальнейшего использования
                                putDouble(editor, "s_lng", newLan);
                                putDouble(editor, "s_lat", newLat);
                            } else {
                                putDouble(editor, "prev_lng", newLan);
                                putDouble(editor, "prev_lat", newLat);
                                // Only the non-seek branch refreshes the timestamp that
                                // requestLocationIfNeeded compares against its 5-minute limit.
                                editor.putLong("last_my_loc_update", System.currentTimeMillis());
                            }
                            editor.apply();
                            this.myLocation = new LatLng(newLat, newLan);//настоящее местоположение, в настройках записываем в зависимости от mode
                            // Centres on the own location only when the screen opened without a
                            // target. With a target, the camera stays where the target put it.
                            if (targetLocation == null && !hasTarget)
                                moveToMyLocation(false, false);
                        }
                        loading = false;
                        mapRefreshing = false;
                        updateProgress();
                    } catch (JSONException je) {
                        logMessage("MapActivity", "json error in wfUserLocation");
                        loading = false;
                        mapRefreshing = false;
                    }

                    break;

                case 18:
                    logMessage("MapActivity", "wfMapDevices");
                    // Both lists are parsed from the same answer, then drawMarkers rebuilds every
                    // marker from them.
                    DeviceListParser.copyList(MapsChecker.parseDevices(msg.answer), deviceList, true);
                    DeviceListParser.copyList(MapsChecker.parseWebcams(msg.answer), cameraList, true);
                    loading = false;
                    mapRefreshing = false;
                    drawMarkers();
                    updateProgress();
                    break;

                case 19:
                    logMessage("MapActivity", "wfSensorsOnDevice");
                    // When no marker is selected, the reply is dropped apart from clearing the
                    // flags.
                    if (selectedMarker != null) {
                        List<DeviceItem> list = MapsChecker.parseSensorsFromDevice(this, msg.answer);
                        // sensorList skips items of type 2, while the cache below gets the full
                        // list keyed by errorNumber. getInfoContents reads that cache back when
                        // the window reopens.
                        sensorList.clear();//заносим список под конкретное устройство
                        for (DeviceItem device : list) {
                            if (device.itemType != 2)
                                sensorList.add(DeviceListParser.copy(device));
                        }
                        MapsChecker.putSensorsToCache(preferences, msg.errorNumber, list);
                        // Info window content is drawn once as a static image, so hiding and
                        // showing it again renders the new sensor list. The id check keeps a late
                        // reply for another device from reopening the wrong window.
                        if (selectedMarker.getTag() instanceof DeviceItem
                                && ((DeviceItem) selectedMarker.getTag()).deviceId == msg.errorNumber
                                && selectedMarker.isInfoWindowShown()) {
                            selectedMarker.hideInfoWindow();
                            selectedMarker.showInfoWindow();//переоткрываем инфо окно при изменении списка датчиков
                        }
                    }
                    loading = false;
                    mapRefreshing = false;
                    updateProgress();
                    break;
                default:
                    break;
            }
        }
        // The error text is shown even when the answer also carried data.
        if (!msg.error.isEmpty()) {
            showToast(this, msg.error);
            logMessage("MapActivity", "empty answer");
        }
        updateProgress();
    }

    /**
     * Moves the camera and adds the own-location marker; the flags choose the case. With
     * (false,false) and a target, it animates to the target at zoom 17, clears the target and only
     * adds the marker. With (false,false) and no target, it jumps to the stored location at zoom
     * 13, or in seek mode to myLocation when known. (true,false) from the home button animates to
     * the stored location at zoom 13. (false,true) from drawMarkers adds the marker without
     * moving. If the stored coordinates are zero, only the target jump can happen.
     */
    private void moveToMyLocation(boolean needZoom, boolean onResume) {
        boolean needMove = true;
        if (!needZoom && !onResume && targetLocation != null) {//движение к искомому , после сброса становится null
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, 17));
            needMove = false;//блок перемещения к своим координатам не требуется
            targetLocation = null;//после первого вызова сбрасываем значение
        }
        double lat = getDouble(preferences, "prev_lat", 0);//настоящее местоположение
        double lng = getDouble(preferences, "prev_lng", 0);
        // Requires both coordinates to be nonzero; for example, lat 0 with lng 37.6 is treated as
        // no stored location.
        if (lat != 0 && lng != 0) {
            LatLng latLng = new LatLng(lat, lng);
            if (!myLocationAdded) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getResources().getString(R.string.mpsMyLocation))
                        .snippet(preferences.getString("location_adr", ""))
                        .draggable(false));
                MapsChecker.addOrReplaceMarker(markers, marker);
            }
            //проверка перемещения
            if (seekMode && !needZoom) {
                // When myLocation is still null, a location request is sent and the camera uses
                // the stored point for now; the reply arrives later through case 7.
                if (myLocation == null)//требуется получить самое свежее по сети
                    requestUserLocation();
                else
                    latLng = new LatLng(myLocation.latitude, myLocation.longitude);
            }
            if (!onResume && needMove) {
                if (needZoom) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                } else
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
            }
        }
    }

    /**
     * Keeps the map reference and wires every button that needs it, so none of them acts before
     * the map is ready. The map type preference is 0 for normal and any other value for hybrid.
     * The satellite button flips between 0 and 1 and stores the choice.
     */
    private void setupMap(final GoogleMap map) {
        this.map = map;
        if (preferences.getInt("last_map_type", 0) == 0)
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        //set map view types by buttons
        ImageButton mapType = (ImageButton) findViewById(R.id.mpsSatellite);
        if (mapType != null)
            mapType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newMapType = preferences.getInt("last_map_type", 0);
                    if (newMapType == 0) {
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        newMapType = 1;
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        newMapType = 0;
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("last_map_type", newMapType);
                    editor.apply();
                }
            });
        // refresh the map
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //очистка кеша камер
                if (picasso != null && cameraList.size() > 0) {
                    // Drops Picasso's cached snapshot of each camera image, so the next info
                    // window downloads a fresh one. A failure on one URL is logged and the loop
                    // goes on.
                    for (DeviceItem camera : cameraList) {
                        try {
                            picasso.invalidate(camera.image);
                        } catch (Exception ex) {
                            logMessage("MapActivity", "exception then invalidate url");
                        }
                    }
                }
                // Unlike the camera-idle path, this requests the visible bounds at once, with no 2
                // s delay and no info-window check.
                LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                LatLng northeast = latLngBounds.northeast;//правый верхний
                LatLng southwest = latLngBounds.southwest;//левый нижний
                requestMapBounds(northeast, southwest);
            }
        });
        //возврат к своему местоположению из настроечных координат
        ImageButton homeButton = (ImageButton) findViewById(R.id.mpsHome);
        if (homeButton != null)
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the target makes moveToMyLocation skip the target jump and animate
                    // to the stored own location instead.
                    targetLocation = null;//если навигация в другое место, сбрасываем значение
                    moveToMyLocation(true, false);//вызов перемещения центра к значениям из настроек
                }
            });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // disable map navigation interface
        map.getUiSettings().setMapToolbarEnabled(false);
        // Hides the map's built-in controls; this screen supplies its own buttons.
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        myLocationAdded = false;
    }

    /**
     * Shows the spinner in place of the refresh button while either flag is set. When both are
     * clear it also tries to open the pending device window, which is why it is called after every
     * reply and flag change.
     */
    private void updateProgress() {
        if (progressBar != null) {
            if (loading || mapRefreshing) {
                refreshButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                openPendingDevice();//открываем окно датчика,если был начальный id
            }
        }
    }

    /**
     * Rebuilds every marker. map.clear() removes all markers, the own-location one included, so
     * the list and flag are reset and moveToMyLocation re-adds that marker without moving the
     * camera. The listeners and the info window adapter are set again on each redraw.
     */
    private void drawMarkers() {
        map.clear();
        markers.clear();
        myLocationAdded = false;
        if (deviceList.size() > 0) {
            for (DeviceItem device : deviceList) {
                LatLng markerPos = new LatLng(device.latitude, device.longitude);
                String value = AppUtils.formatRoundedValue(device.value, "3", false);
                // A one-character unit is appended to the value label; longer units, and a null
                // unit, are left off.
                if (device.unit != null && device.unit.length() < 2) {
                    value += device.unit;
                }
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(markerPos)
                        .title(device.name)
                        .draggable(false)
                        .snippet(device.address)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(MapsChecker.createMarkerIcon(this, value, device.mine))));
                // The tag carries the item, so the info window and click handlers can tell devices
                // from cameras by itemType.
                marker.setTag(device);
                MapsChecker.addOrReplaceMarker(markers, marker);
            }
        }
        if (cameraList.size() > 0) {
            for (DeviceItem camera : cameraList) {
                LatLng markerPos = new LatLng(camera.latitude, camera.longitude);
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(markerPos)
                        .title(camera.name)
                        .draggable(false)
                        .snippet(camera.address)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.camera)));
                // Camera markers stay out of markers, so openPendingDevice never finds a camera.
                marker.setTag(camera);
            }
        }
        moveToMyLocation(false, true);

        //разрешаем обновление данных по движению камеры
        map.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker e) {
                // Re-enables the bounds refresh that getInfoContents blocked.
                cameraMoveAllowed = true;
            }
        });
        //цепляем прорисовщик  cлоя информации по маркеру
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // Without this block, a bounds refresh triggered by camera movement would call
                // drawMarkers, whose map.clear() removes the marker along with its open window.
                cameraMoveAllowed = false;//блокировка обновления данных по движению камеры после открытия
                mapRefreshing = false;
                updateProgress();
                //проверка на маркер камеры или датчика
                View view = getLayoutInflater().inflate(R.layout.map_device, null);
                TextView name = (TextView) view.findViewById(R.id.mdName);
                TextView address = (TextView) view.findViewById(R.id.mdAddress);
                ListView deviceView = (ListView) view.findViewById(R.id.mpsList);
                TextView myPos = (TextView) view.findViewById(R.id.mdMyPos);
                if (marker.getTag() instanceof DeviceItem) {
                    DeviceItem itemData = (DeviceItem) marker.getTag();
                    // Types 0 and 2 are device markers and type 1 is a camera. Any other type
                    // keeps the plain device layout with its fields unset.
                    if (itemData.itemType == 2 ||
                            itemData.itemType == 0) {
                        //собираем список датчиков из проверенного по id устройства
                        List<DeviceItem> resultList = MapsChecker.getSensorsFromCache(preferences, itemData.deviceId);
                        // Cached sensors are shown at once. Otherwise a request is sent, and the
                        // window shows a wait text until case 19 reopens it with the cache filled.
                        if (resultList.size() > 0) {
                            DeviceItem device = MapsChecker.pollFirstSensor(MapsActivity.this, resultList);
                            name.setText(device.name);
                            address.setText(device.address);
                        } else {//посылаем запрос датчиков выбранного устройства
                            resultList.clear();
                            requestSensorsOnDevice(marker, itemData.deviceId);
                            name.setText(R.string.maWaitUpdate);
                            address.setText("");
                        }
                        deviceView.setAdapter(new DeviceListAdapter(MapsActivity.this, resultList));
                    } else if (itemData.itemType == 1) {
                        // Cameras replace the whole view with a separate layout. The snapshot
                        // arrives asynchronously, and CameraImageCallback reopens the window to
                        // show it.
                        view = getLayoutInflater().inflate(R.layout.map_camera, null);
                        TextView title = (TextView) view.findViewById(R.id.mpsCamName);
                        title.setText(itemData.name);
                        ImageView image = (ImageView) view.findViewById(R.id.mpsCameraImage);

                        picasso.load(itemData.image)
                                .error(errorDrawable)
                                .placeholder(downloadDrawable)
                                .transform(imageTransform)
                                .into(image, new CameraImageCallback(marker));
                    }
                } else {
                    // A marker without a tag, here the own-location marker, shows its title and
                    // snippet, which hold the caption and the stored address.
                    name.setVisibility(View.GONE);
                    address.setText(marker.getSnippet());//снизу местоположение
                    myPos.setText(marker.getTitle());
                    myPos.setVisibility(View.VISIBLE);
                }
                return view;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and takes its content from
                // getInfoContents.
                return null;//блок используется для рисования определенного контейнера
            }
        });
        //цепляем обработчик нажатия на открывшееся окно
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (marker.getTag() instanceof DeviceItem) {
                    DeviceItem itemData = (DeviceItem) marker.getTag();
                    if (itemData.itemType == 2 ||
                            itemData.itemType == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // For a device that is not the user's own, MainActivity gets the device id
                        // and, when known, its sensor list as JSON through preferences. Own
                        // devices only switch MainActivity to tab 1.
                        if (itemData.mine == 0) {//foreign device!
                            List<DeviceItem> cached = MapsChecker.getSensorsFromCache(preferences, itemData.deviceId);
                            if (cached.size() > 0) {//собираем список датчиков именно этого устройства
                                sensorList.clear();
                                for (DeviceItem device : cached) {
                                    if (device.itemType != 2)
                                        sensorList.add(DeviceListParser.copy(device));
                                }
                            }
                            if (sensorList.size() > 0) {//сохраняем данные списка датчиков для MainActivity
                                editor.putString("map_dev_list", DeviceListParser.toJsonArray(sensorList).toString());
                            }
                            editor.putInt("sortDev", itemData.deviceId);
                            editor.putInt("last_tab", 0);
                        } else {
                            editor.putInt("last_tab", 1);
                        }
                        //пишем данные для MainActivity
                        editor.apply();
                        Intent intent = new Intent(MapsActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else if (itemData.itemType == 1) {
                        // The camera screen receives the clicked camera's position in cameraList
                        // and the whole list as JSON, so both must come from the same list. An
                        // item that is not found opens nothing.
                        int id = DeviceListParser.indexOfItem(cameraList, itemData);
                        if (id != -1) {
                            Intent intent = new Intent(MapsActivity.this, WebcamNewActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("sl", DeviceListParser.toJsonArray(cameraList).toString());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the info window of the device named in the intent once its marker exists. The id is
     * cleared before showing, so repeated calls from updateProgress open it only once. While the
     * marker is missing, the id stays and later calls retry.
     */
    private void openPendingDevice() {
        if (pendingDeviceId != 0) {
            Marker marker = MapsChecker.findMarkerById(markers, pendingDeviceId);
            if (marker != null)
                try {
                    pendingDeviceId = 0;
                    marker.showInfoWindow();
                } catch (Exception e) {
                    logMessage("MapActivity", "error then try open dev window");
                }
        }
    }

    /**
     * Two policies. When use_Yandex and send_internal_sensors are both on, the server is asked
     * again once the last update is older than 300000 ms, which is 5 minutes. Otherwise it is
     * asked only when both stored coordinates are 0.
     */
    private void requestLocationIfNeeded() {
        //запрос значения своего местоположения проверка таймаута с последнего посыла-получения настоящей локации
        if (preferences.getBoolean("use_Yandex", false) &&
                preferences.getBoolean("send_internal_sensors", false)) {
            if (System.currentTimeMillis() - preferences.getLong("last_my_loc_update", 0) > 300000L) {
                requestUserLocation();
            }
        } else if (getDouble(preferences, "prev_lat", 0) == 0 &&
                getDouble(preferences, "prev_lng", 0) == 0) {
            //если нет данных то запрашиваем местоположение с сервера
            requestUserLocation();
        }
    }

    //after map readiness
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // setupMap must run first, because it stores the map reference that moveToMyLocation and
        // drawMarkers use.
        setupMap(googleMap);
        requestLocationIfNeeded();
        moveToMyLocation(false, false);
        updateProgress();
        //запрос данных через 2 с после движения камеры
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // Each camera stop schedules one bounds request 2 s later, and a new
                            // movement cancels it. Panning in steps therefore sends a request only
                            // after the camera has stayed still for 2 s.
                            mapRefreshing = true;
                            updateProgress();
                            handler.postDelayed(refreshRunnable, 2000);
                        }
                    }
        );
        //при начале движения камеры отменяем отложенный запрос
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (handler != null) {
                    mapRefreshing = false;
                    updateProgress();
                    handler.removeCallbacks(refreshRunnable);
                }
            }
        });
        // Draws the lists already held, which are empty unless a bounds reply has arrived; the
        // markers come with the first bounds reply.
        drawMarkers();
    }

    //обновляем местоположение с сервера
    private void requestUserLocation() {
        // All three request methods follow the same pattern. They set loading, build a JSON
        // command, wrap it in a ServerMessage tagged with this screen's broadcast action and a
        // result type, and send it. loading is reset when the message has no request text or the
        // JSON fails.
        loading = true;
        updateProgress();
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "userLocation");
            data.put("uuid", AppUtils.getUuidHash(this));
            data.put("api_key", "YOUR_API_KEY");
            data.put("lang", AppUtils.getAppLanguage(this));
            // Result type 7 routes the reply to the own-location branch of handleServerMessage.
            ServerMessage msg = new ServerMessage(
                    data.toString(),
                    "HttpMapsActivity",
                    7, 0, 0L, "");
            if (!msg.request.isEmpty()) {
                RequestSender.sendRequest(MapsActivity.this, msg, false);
            } else
                loading = false;
        } catch (JSONException e) {
            logMessage("MapActivity", "json error in GetUserLocation");
            loading = false;
            updateProgress();
            return;
        }
        updateProgress();
    }

    /**
     * Sends the visible rectangle as [minLat, minLng, maxLat, maxLng], each rounded to 6 decimals.
     * For example, northeast (55.7512345678, 37.62) and southwest (55.70, 37.50) give [55.7, 37.5,
     * 55.751235, 37.62]. min and max keep the order fixed whichever corner holds the smaller
     * value.
     */
    private void requestMapBounds(LatLng northeast, LatLng southwest) {
        logMessage("MapActivity", "rqSensorsNearby");
        loading = true;
        updateProgress();
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "mapBounds");
            data.put("uuid", AppUtils.getUuidHash(this));
            data.put("api_key", "YOUR_API_KEY");
            data.put("lang", AppUtils.getAppLanguage(this));
            JSONArray nums = new JSONArray();

            nums.put(min(roundToSixDecimals(northeast.latitude), roundToSixDecimals(southwest.latitude)));
            nums.put(min(roundToSixDecimals(northeast.longitude), roundToSixDecimals(southwest.longitude)));
            nums.put(max(roundToSixDecimals(northeast.latitude), roundToSixDecimals(southwest.latitude)));
            nums.put(max(roundToSixDecimals(northeast.longitude), roundToSixDecimals(southwest.longitude)));

            data.put("bounds", nums);

            ServerMessage msg = new ServerMessage(
                    data.toString(),
                    "HttpMapsActivity",
                    18, 0, 0L, "");
            if (!msg.request.isEmpty()) {
                RequestSender.sendRequest(MapsActivity.this, msg, false);
            } else
                loading = false;
        } catch (JSONException e) {
            loading = false;
            logMessage("MapActivity", "json error in rqMapsDevices");
        }
        updateProgress();
    }

    /**
     * Remembers the marker in selectedMarker and passes the device id both in the JSON and to
     * ServerMessage. The case 19 branch compares the reply's errorNumber with the selected
     * device's id.
     */
    private void requestSensorsOnDevice(Marker marker, int devId) {
        logMessage("MapActivity", "rqSensorsNearby");
        loading = true;
        updateProgress();
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "sensorsOnDevice");
            data.put("uuid", AppUtils.getUuidHash(this));
            data.put("api_key", "YOUR_API_KEY");
            data.put("lang", AppUtils.getAppLanguage(this));
            data.put("id", devId);
            selectedMarker = marker;
            ServerMessage msg = new ServerMessage(
                    data.toString(),
                    "HttpMapsActivity",
                    19, devId, 0L, "");
            if (!msg.request.isEmpty()) {
                RequestSender.sendRequest(MapsActivity.this, msg, false);
            } else
                loading = false;
        } catch (JSONException e) {
            loading = false;
            logMessage("MapActivity", "json error in GetSensorsOnDevice");
        }
        updateProgress();
    }

    /**
     * Builds a black 16:9 frame three icon-widths tall with the icon centred. For a square 48 px
     * icon, the height is 144 and the width is 144×16/9 = 256, and the icon is drawn at (104, 48).
     * RGB_565 has no alpha, so transparent icon areas show the black background.
     */
    private Bitmap drawIconWithBackground(Context context, int resFrameId, Paint textPaint) {
        //загрузка иконок для маркеров
        Bitmap frame = BitmapFactory.decodeResource(context.getResources(), resFrameId);
        int frameHeight = frame.getWidth() * 3;
        int frameWidth = frameHeight * 16 / 9;
        Bitmap resultFrame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
        Canvas canvas;
        canvas = new Canvas(resultFrame);
        canvas.drawColor(Color.BLACK);
        //draw icon centered
        canvas.drawBitmap(frame, (resultFrame.getWidth() - frame.getWidth()) / 2,
                (resultFrame.getHeight() - frame.getHeight()) / 2, textPaint);
        return resultFrame;
    }

    /**
     * new BigDecimal(double) takes the exact binary value, and HALF_UP applies to that value; for
     * example, 55.7512345678 becomes 55.751235.
     */
    private static double roundToSixDecimals(double value) {
        return new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Registers before super.onStart and unregisters in onStop, so replies that arrive while the
     * screen is stopped are not handled.
     */
    @Override
    protected void onStart() {
        //register for new data broadcasting
        if (serverReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HttpMapsActivity");//maps
            LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, filter);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // unregister our receiver
        if (serverReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending bounds request, so it does not run against the map after the screen is
        // gone.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
        super.onDestroy();
    }

    /**
     * Reopens a camera marker's window when Picasso finishes, because the window shown earlier was
     * drawn with the placeholder.
     */
    private class CameraImageCallback implements Callback {
        private final Marker marker;

        private CameraImageCallback(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onSuccess() {
            // Reopens only if the window is still open; a window the user closed stays closed.
            if (marker != null && marker.isInfoWindowShown()) {
                //переоткрываем окно, чтобы показать загруженное изображение
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }

        @Override
        public void onError(Exception e) {
        }
    }

}
