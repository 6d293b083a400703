/*
 * Turns a Device into the text and images the app shows for it: a commercial name, a cover
 * drawable, an icon and a short friendly name. Each of these first asks the device's
 * DeviceDescriptor and falls back to a hard-coded switch on the exact modelName. It also decides
 * disco-mode support from the firmware major number and whether a firmware update exists, and it
 * clears device-keyed entries from a SharedPreferences. The name methods read the static
 * SmartControlApplication.context, so that field must be set before they are called. All methods
 * are static and hold no state of their own.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smartledrx.SmartLEDRx;

import java.io.IOException;
import java.util.Map;

/**
 * Subclasses the core DeviceUtils; the unqualified helpers called below (isMeshDevice,
 * getProductId, getFirmwareVersion, getHardwareVersion) resolve to its static methods, since none
 * are declared here.
 */
public class DeviceUtils extends com.melmelio.core.util.DeviceUtils {

	/**
	 * Returns the localized commercial name, or null when neither the descriptor nor the table
	 * knows the model. The device must be non-null, and a null modelName reaching the switch
	 * throws NullPointerException, as any Java switch on a null String does.
	 */
	public static String getCommercialName(Device device) {
		// The context is read from the static field on every call and serves both the descriptor
		// lookup and the getString fallbacks.
		Context context = SmartControlApplication.context;

		DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
		if (deviceDescriptor != null) {
			String commercialName = deviceDescriptor.getCommercialName(context);
			// A descriptor that returns null falls through to the model table, so a descriptor
			// need not supply every name.
			if (commercialName != null) {
				return commercialName;
			}
		}

		// Matching is exact and case-sensitive, and hyphen and underscore spellings are separate
		// models here: "SML-w7" gives smart_light_white while "SML_w7" gives smart_led_7w.
		switch (device.modelName) {
			case "SMP-B16-FR":
			case "SMP-B16-GR":
			case "SMP-B13-UK":
			case "AWOXPLUG":
			case "VEMITER":
			case "KSMP-B16-FR":
				return context.getString(R.string.smart_plug);
			case "SimpleBLEPeripheral":
			case "SML-w7":
				return context.getString(R.string.smart_light_white);
			case "SML-c9":
			case "SML_c9":
				return context.getString(R.string.smart_light_color);
			case "SML_w7":
				return context.getString(R.string.smart_led_7w);
			case "SML_w9":
				return context.getString(R.string.smart_led_9w);
			case "SML_w13":
				return context.getString(R.string.smart_led_13w);
			case "SML_c13":
				return context.getString(R.string.smart_led_color_13w);
			case "SML-w6-GU10":
				return context.getString(R.string.smart_led_6w_gu10);
			case "RGB1024":
			case "SSL_c362":
			case "KSL_c362":
			case "ELK_BLE":
				return context.getString(R.string.strip_led_color);
			case "SML-w4-GU10":
				return context.getString(R.string.smart_light_white_gu10);
			case "SML-c4-GU10":
				return context.getString(R.string.smart_light_color_gu10);
			case "SML-w4-GU53":
				return context.getString(R.string.smart_light_white_gu5_3);
			case "SML-c4-GU53":
				return context.getString(R.string.smart_light_color_gu5_3);
			case "SML-CU40":
				return context.getString(R.string.smart_light_ambiance_cube);
			case "SML-SP40":
				return context.getString(R.string.smart_light_ambiance_sphere);
			case "AL-Bc7":
				return context.getString(R.string.aroma_light);
			case "StriimLIGHT mini Color":
				return context.getString(R.string.striim_light_mini_color);
			case "StriimLIGHT Color":
				return context.getString(R.string.striim_light_color);
			case "SLW10":
				return context.getString(R.string.striim_light_wifi_white);
			case "SLCW13":
				return context.getString(R.string.striim_light_wifi_color);
			case "SMS-M":
				return context.getString(R.string.smart_pebble);
			case "SCH-D":
				return context.getString(R.string.schneider_dimmer_commercial);
			case "SMLm-w9":
			case "SSMLm-w9":
				return context.getString(R.string.smart_light_white_mesh_9w);
			case "SMLm-c9":
			case "SMLm-c9s":
			case "SSMLm-c9":
			case "SMLm-c9i":
			case "SSMLm-c9i":
				return context.getString(R.string.smart_light_color_mesh_9w);
			case "SMLm-w13":
				return context.getString(R.string.smart_light_white_mesh_13w);
			case "SMLm-c13":
				return context.getString(R.string.smart_light_color_mesh_13w);
			case "SMLm-c13g":
			case "SMLm-c13gs":
			case "SMLm-c13gi":
				return context.getString(R.string.smart_light_color_mesh_13w_globe);
			case "SMLm-w15":
				return context.getString(R.string.smart_light_white_mesh_15w);
			case "SMLm-c15":
				return context.getString(R.string.smart_light_color_mesh_15w);
			case "SMLm-c5-E14":
			case "ESMLm-c5-E14":
			case "KSMLm-c5-E14":
				return context.getString(R.string.smart_light_color_mesh_5w_e14);
			case "SMLm-c5-GU10":
			case "ESMLm-c5-GU10":
			case "KSMLm-c5-GU10":
				return context.getString(R.string.smart_light_color_mesh_5w_gu10);
			case "EFueva_225r":
			case "EFueva_300r":
				return context.getString(R.string.eglo_surface_round);
			case "EFueva_225s":
			case "EFueva_300s":
				return context.getString(R.string.eglo_surface_square);
			case "RCUm":
				return context.getString(R.string.remote_control_commercial);
			case "ESMLm-c9":
			case "ESMLm-c9s":
			case "ESMLm-c9i":
				return context.getString(R.string.eglo_smart_light_color_mesh_9w);
			case "ESMLm-w9w":
				return context.getString(R.string.eglo_smart_light_white_warm_mesh_9w);
			case "ESMLm-w9n":
				return context.getString(R.string.eglo_smart_light_white_neutral_mesh_9w);
			case "ESMLm-c13g":
			case "ESMLm-c13gs":
			case "ESMLm-c13gi":
				return context.getString(R.string.eglo_smart_light_color_mesh_13w);
			case "EPanel_120":
				return context.getString(R.string.eglo_panel_color_mesh_120);
			case "EPanel_300":
				return context.getString(R.string.eglo_panel_color_mesh_300);
			case "EPanel_600":
				return context.getString(R.string.eglo_panel_color_mesh_600);
			case "EPanel_620":
				return context.getString(R.string.eglo_panel_color_mesh_620);
			case "EPanel_450":
				return context.getString(R.string.eglo_panel_color_mesh_450);
			case "ESpot_120":
				return context.getString(R.string.eglo_spot_mesh_120w);
			case "ESpot_170":
				return context.getString(R.string.eglo_spot_mesh_170w);
			case "ESpot_225":
				return context.getString(R.string.eglo_spot_mesh_225w);
			case "ECeil_G30":
				return context.getString(R.string.eglo_ceiling_mesh_300mm);
			case "ECeil_G38":
				return context.getString(R.string.eglo_ceiling_mesh_385mm);
			case "EMod_Ceil":
				return context.getString(R.string.eglo_downlight_mesh);
			case "ECeil_G60":
				return context.getString(R.string.eglo_ceiling_mesh_600mm);
			case "ERCUm":
				return context.getString(R.string.eglo_smart_rcu);
			case "KSMLm-c9":
			case "KSMLm-c9s":
			case "KSMLm-c9i":
				return context.getString(R.string.keria_smart_light_color_mesh_9w);
			case "KSMLm-c13g":
			case "KSMLm-c13gs":
			case "KSMLm-c13gi":
				return context.getString(R.string.keria_smart_light_color_mesh_13w_globe);
			case "ECeiling_30":
				return context.getString(R.string.eglo_ceiling);
			case "EPendant_30":
			case "EPendant_20":
				return context.getString(R.string.eglo_pendant);
			case "EStrip_5m":
			case "EStrip_3m":
				return context.getString(R.string.eglo_strip);
			case "EOutdoor_w14w":
				return context.getString(R.string.eglo_outdoor);
			case "ETriSpot_85":
				return context.getString(R.string.eglo_spot);
			case "GENLm":
				return context.getString(R.string.generic_light_mesh);
			case "HueBridge":
				return context.getString(R.string.gateware_bridge_hue);
			case "LightifyBridge":
				return context.getString(R.string.gateware_bridge_osram);
			case "HueColor":
				return context.getString(R.string.gateware_light_hue_color);
			case "HueWhite":
				return context.getString(R.string.gateware_light_hue_white);
			case "LightifyColor":
				return context.getString(R.string.gateware_light_osram_color);
			case "LightifyWhite":
				return context.getString(R.string.gateware_light_osram_white);
			case "EPIRm":
				return context.getString(R.string.eglo_pir);
			// Null reaches callers for any model outside the table, so they must handle a missing
			// name.
			default:
				return null;
		}
	}

	/**
	 * Returns a cover drawable id, or 0 when nothing matches. Only a descriptor value above zero
	 * is used, so a descriptor returning 0 or -1 falls back to the table below.
	 */
	public static int getCover(Device device) {
		DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
		if (deviceDescriptor != null) {
			int coverResource = deviceDescriptor.getCoverResource();
			// 0 means "no resource" and -1 "no cover" (DIO1 placeholder), so a descriptor without
			// a cover falls through to the model table.
			if (coverResource > 0) {
				return coverResource;
			}
		}

		// Several models share one drawable: ESpot_120 and ETriSpot_85 both give
		// cover_eglo_spot_120w, and EPanel_600, EPanel_620 and EPanel_450 all give the 60x60
		// panel.
		switch (device.modelName) {
			case "SimpleBLEPeripheral":
			case "SML-w7":
				return R.drawable.cover_smart_light_white;
			case "SML-c9":
			case "SML_c9":
				return R.drawable.cover_smart_light_color;
			case "AWOXPLUG":
			case "VEMITER":
			case "SMP-B16-FR":
			case "SMP-B16-GR":
			case "SMP-B13-UK":
			case "KSMP-B16-FR":
				return R.drawable.cover_smart_plug_nobranding;
			case "SML_w7":
			case "SML_w9":
			case "SML_w13":
				return R.drawable.cover_smart_led_white;
			case "SML_c13":
				return R.drawable.cover_smart_led_color;
			case "SML-w6-GU10":
			case "SML-w4-GU10":
				return R.drawable.cover_smart_light_white_gu10;
			case "RGB1024":
			case "SSL_c362":
			case "KSL_c362":
			case "ELK_BLE":
				return R.drawable.cover_strip_led_color;
			case "SML-c4-GU10":
				return R.drawable.cover_smart_light_color_gu10;
			case "SML-w4-GU53":
				return R.drawable.cover_smart_light_white_gu53;
			case "SML-c4-GU53":
				return R.drawable.cover_smart_light_color_gu53;
			case "SML-CU40":
				return R.drawable.cover_smart_light_ambiance_cube;
			case "SML-SP40":
				return R.drawable.cover_smart_light_ambiance_sphere;
			case "AL-Bc7":
				return R.drawable.cover_aroma_light;
			case "StriimLIGHT mini Color":
				return R.drawable.cover_striim_light_mini_color;
			case "StriimLIGHT Color":
				return R.drawable.cover_striim_light_color;
			case "SLW10":
				return R.drawable.cover_striim_light_wifi_white;
			case "SLCW13":
				return R.drawable.cover_striim_light_wifi_color;
			case "SCH-D":
				return R.drawable.cover_schneider_dimmer;
			case "SMS-M":
				return R.drawable.cover_smart_pebble;
			case "EPIRm":
				return R.drawable.cover_blem_pir_sensor;
			case "SSMLm-w9":
			case "ESMLm-w9w":
			case "ESMLm-w9n":
			case "SMLm-w9":
			case "SMLm-w13":
			case "SMLm-w15":
				return R.drawable.cover_smart_light_white_mesh;
			case "SMLm-c9":
			case "SMLm-c9s":
			case "SMLm-c9i":
			case "ESMLm-c9":
			case "ESMLm-c9s":
			case "ESMLm-c9i":
			case "SSMLm-c9":
			case "SSMLm-c9i":
			case "SMLm-c13":
			case "SMLm-c15":
				return R.drawable.cover_smart_light_color_mesh;
			case "SMLm-c13g":
			case "SMLm-c13gs":
			case "SMLm-c13gi":
			case "ESMLm-c13g":
			case "ESMLm-c13gs":
			case "ESMLm-c13gi":
				return R.drawable.cover_smart_light_color_mesh_globe;
			case "SMLm-c5-E14":
			case "ESMLm-c5-E14":
			case "KSMLm-c5-E14":
				return R.drawable.cover_smart_light_color_mesh_e14;
			case "SMLm-c5-GU10":
			case "ESMLm-c5-GU10":
			case "KSMLm-c5-GU10":
				return R.drawable.cover_smart_light_color_mesh_gu10;
			case "EFueva_225r":
			case "EFueva_300r":
				return R.drawable.cover_eglo_surface_round;
			case "EFueva_225s":
			case "EFueva_300s":
				return R.drawable.cover_eglo_surface_square;
			case "RCUm":
			case "ERCUm":
				return R.drawable.cover_smart_rcu;
			case "EPanel_120":
				return R.drawable.cover_eglo_panel_30x120;
			case "EPanel_300":
				return R.drawable.cover_eglo_panel_30x30;
			case "EPanel_600":
			case "EPanel_620":
			case "EPanel_450":
				return R.drawable.cover_eglo_panel_60x60;
			case "ESpot_120":
			case "ETriSpot_85":
				return R.drawable.cover_eglo_spot_120w;
			case "ESpot_170":
				return R.drawable.cover_eglo_spot_170w;
			case "ESpot_225":
				return R.drawable.cover_eglo_spot_225w;
			case "ECeil_G30":
			case "ECeil_G60":
				return R.drawable.cover_eglo_ceiling_300;
			case "ECeil_G38":
			case "EMod_Ceil":
				return R.drawable.cover_eglo_ceiling_385;
			case "KSMLm-c9":
			case "KSMLm-c9s":
			case "KSMLm-c9i":
				return R.drawable.cover_smart_light_color_mesh_keria;
			case "KSMLm-c13g":
			case "KSMLm-c13gs":
			case "KSMLm-c13gi":
				return R.drawable.cover_smart_light_color_mesh_globe_keria;
			case "ECeiling_30":
				return R.drawable.cover_eglo_ceiling_30;
			case "EPendant_30":
			case "EPendant_20":
				return R.drawable.cover_eglo_pendant;
			case "EStrip_5m":
			case "EStrip_3m":
				return R.drawable.cover_strip_led_color;
			case "EOutdoor_w14w":
				return R.drawable.cover_eglo_outdoor;
			case "GENLm":
				return R.drawable.cover_smart_light_color_mesh;
			case "HueBridge":
				return R.drawable.cover_philips_bridge;
			case "LightifyBridge":
				return R.drawable.cover_osram_bridge;
			case "HueColor":
				return R.drawable.cover_philips_hue_color;
			case "HueWhite":
				return R.drawable.cover_philips_hue_white;
			case "LightifyColor":
				return R.drawable.cover_osram_color;
			case "LightifyWhite":
				return R.drawable.cover_osram_white;
			default:
				// 0 is the "no cover" result for unknown models.
				return 0;
		}
	}

	/**
	 * Returns an icon resource id, or 0 when nothing matches. Unlike getCover, any nonzero
	 * descriptor value is returned, so a descriptor icon of -1 comes back as -1 rather than
	 * falling through to the table.
	 */
	public static int getIcon(Device device) {
		DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
		if (deviceDescriptor != null) {
			int iconResource = deviceDescriptor.getIconResource();
			if (iconResource != 0) {
				return iconResource;
			}
		}

		switch (device.modelName) {
			case "SimpleBLEPeripheral":
			case "SML-w7":
				return R.drawable.ic_smart_light_white;
			case "SML-c9":
			case "SML_c9":
				return R.drawable.ic_smart_light_color;
			case "AWOXPLUG":
			case "VEMITER":
			case "SMP-B16-FR":
			case "SMP-B16-GR":
			case "SMP-B13-UK":
			case "KSMP-B16-FR":
				return R.drawable.ic_smart_plug_nobranding;
			case "SML_w7":
			case "SML_w9":
			case "SML_w13":
				return R.drawable.ic_smart_led_white;
			case "SML_c13":
				return R.drawable.ic_smart_led_color;
			case "SML-w6-GU10":
			case "SML-w4-GU10":
				return R.drawable.ic_smart_light_white_gu10;
			case "RGB1024":
			case "SSL_c362":
			case "KSL_c362":
			case "ELK_BLE":
				return R.drawable.ic_strip_led_color;
			case "SML-c4-GU10":
				return R.drawable.ic_smart_light_color_gu10;
			case "SML-w4-GU53":
				return R.drawable.ic_smart_light_white_gu53;
			case "SML-c4-GU53":
				return R.drawable.ic_smart_light_color_gu53;
			case "SML-CU40":
				return R.drawable.ic_smart_light_ambiance_cube;
			case "SML-SP40":
				return R.drawable.ic_smart_light_ambiance_sphere;
			case "AL-Bc7":
				return R.drawable.ic_aroma_light;
			case "StriimLIGHT mini Color":
				return R.drawable.ic_striim_light_mini_color;
			case "StriimLIGHT Color":
				return R.drawable.ic_striim_light_color;
			case "SLW10":
				return R.drawable.ic_striim_light_wifi_white;
			case "SLCW13":
				return R.drawable.ic_striim_light_wifi_color;
			case "SMS-M":
				return R.drawable.ic_smart_pebble;
			case "EPIRm":
				// EPIRm is the only case in this table that returns a mipmap rather than a
				// drawable resource.
				return R.mipmap.ic_eglo_pir;
			case "SCH-D":
				return R.drawable.ic_schneider_dimmer;
			// The white and color mesh groups here mirror getCover case for case, so a model added
			// to one of the two tables usually needs the matching entry in the other.
			case "SSMLm-w9":
			case "ESMLm-w9w":
			case "ESMLm-w9n":
			case "SMLm-w9":
			case "SMLm-w13":
			case "SMLm-w15":
				return R.drawable.ic_smart_light_white_mesh;
			case "SMLm-c9":
			case "SMLm-c9s":
			case "SMLm-c9i":
			case "SSMLm-c9":
			case "ESMLm-c9":
			case "ESMLm-c9s":
			case "ESMLm-c9i":
			case "SSMLm-c9i":
			case "SMLm-c13":
			case "SMLm-c15":
				return R.drawable.ic_smart_light_color_mesh;
			case "SMLm-c13g":
			case "SMLm-c13gs":
			case "SMLm-c13gi":
			case "ESMLm-c13g":
			case "ESMLm-c13gs":
			case "ESMLm-c13gi":
				return R.drawable.ic_smart_light_color_mesh_globe;
			case "SMLm-c5-E14":
			case "ESMLm-c5-E14":
			case "KSMLm-c5-E14":
				return R.drawable.ic_smart_light_color_mesh_e14;
			case "SMLm-c5-GU10":
			case "ESMLm-c5-GU10":
			case "KSMLm-c5-GU10":
				return R.drawable.ic_smart_light_color_mesh_gu10;
			case "EFueva_225r":
			case "EFueva_300r":
				return R.drawable.ic_eglo_surface_round;
			case "EFueva_225s":
			case "EFueva_300s":
				return R.drawable.ic_eglo_surface_square;
			case "RCUm":
			case "ERCUm":
				return R.drawable.ic_rcu;
			case "EPanel_120":
				return R.drawable.ic_eglo_panel_30x120;
			case "EPanel_300":
				return R.drawable.ic_eglo_panel_30x30;
			case "EPanel_600":
			case "EPanel_620":
			case "EPanel_450":
				return R.drawable.ic_eglo_panel_60x60;
			case "ESpot_120":
			case "ETriSpot_85":
				return R.drawable.ic_eglo_spot_120w;
			case "ESpot_170":
				return R.drawable.ic_eglo_spot_170w;
			case "ESpot_225":
				return R.drawable.ic_eglo_spot_225w;
			case "ECeil_G30":
			case "ECeil_G60":
				return R.drawable.ic_eglo_ceiling_300;
			case "ECeil_G38":
			case "EMod_Ceil":
				return R.drawable.ic_eglo_ceiling_385;
			case "KSMLm-c9":
			case "KSMLm-c9s":
			case "KSMLm-c9i":
				return R.drawable.ic_smart_light_color_mesh_keria;
			case "KSMLm-c13g":
			case "KSMLm-c13gs":
			case "KSMLm-c13gi":
				return R.drawable.ic_smart_light_color_mesh_globe_keria;
			case "ECeiling_30":
				return R.drawable.ic_eglo_ceiling_30;
			case "EPendant_30":
			case "EPendant_20":
				return R.drawable.ic_eglo_pendant;
			case "EStrip_5m":
			case "EStrip_3m":
				return R.drawable.ic_strip_led_color;
			case "EOutdoor_w14w":
				return R.drawable.ic_eglo_outdoor;
			case "GENLm":
				return R.drawable.ic_smart_light_color_mesh;
			case "HueBridge":
				return R.drawable.ic_philips_bridge;
			case "LightifyBridge":
				return R.drawable.ic_osram_bridge;
			case "HueColor":
				return R.drawable.ic_philips_hue_color;
			case "HueWhite":
				return R.drawable.ic_philips_hue_white;
			case "LightifyColor":
				return R.drawable.ic_osram_color;
			case "LightifyWhite":
				return R.drawable.ic_osram_white;
			default:
				return 0;
		}
	}

	/**
	 * Returns a short family name, grouping many models under one string; for example, all ten
	 * ESMLm-* bulbs give eglo_bulb. The four Striim models and the default case also consult the
	 * name stored on the device.
	 */
	public static String getFriendlyName(Device device) {
		Context context = SmartControlApplication.context;

		DeviceDescriptor deviceDescriptor = device.getDeviceDescriptor();
		if (deviceDescriptor != null) {
			String friendlyName = deviceDescriptor.getFriendlyName(context);
			if (friendlyName != null) {
				return friendlyName;
			}
		}

		switch (device.modelName) {
			case "SMP-B16-FR":
			case "SMP-B16-GR":
			case "SMP-B13-UK":
			case "AWOXPLUG":
			case "VEMITER":
			case "KSMP-B16-FR":
				return context.getString(R.string.smart_plug);
			case "SimpleBLEPeripheral":
			case "SML-w7":
			case "SML-c9":
			case "SML_c9":
			case "SML-w4-GU10":
			case "SML-c4-GU10":
			case "SML-w4-GU53":
			case "SML-c4-GU53":
			case "SML-CU40":
			case "SML-SP40":
				return context.getString(R.string.smart_light);
			case "SML_w7":
			case "SML_w9":
			case "SML_w13":
			case "SML_c13":
			case "SML-w6-GU10":
				return context.getString(R.string.smart_led);
			case "RGB1024":
			case "SSL_c362":
			case "KSL_c362":
			case "ELK_BLE":
				return context.getString(R.string.strip_led);
			case "AL-Bc7":
				return context.getString(R.string.aroma_light);
			case "StriimLIGHT mini Color":
			case "StriimLIGHT Color":
			case "SLW10":
			case "SLCW13":
				// For the four Striim models, a stored friendlyName wins when it is set and
				// differs from the model name. For example, "Kitchen" on an SLW10 is returned as
				// is, while a friendlyName of "SLW10" gives the striim_light string.
				if (device.friendlyName != null && !device.friendlyName.equals(device.modelName)) {
					return device.friendlyName;
				}
				else {
					return context.getString(R.string.striim_light);
				}
			case "SMS-M":
				return context.getString(R.string.smart_pebble);
			case "SCH-D":
				return context.getString(R.string.schneider_dimmer);
			case "SSMLm-w9":
			case "SMLm-w9":
			case "SMLm-c9":
			case "SMLm-w13":
			case "SMLm-c13":
			case "SMLm-c13g":
			case "SMLm-w15":
			case "SMLm-c15":
			case "SMLm-c5-E14":
			case "SMLm-c9s":
			case "SMLm-c13gs":
			case "SMLm-c5-GU10":
			case "SSMLm-c9":
			case "SMLm-c9i":
			case "SSMLm-c9i":
			case "SMLm-c13gi":
				return context.getString(R.string.smart_light_mesh);
			case "RCUm":
				return context.getString(R.string.remote_control);
			case "ESMLm-c9":
			case "ESMLm-c9s":
			case "ESMLm-c9i":
			case "ESMLm-c13g":
			case "ESMLm-c13gs":
			case "ESMLm-c13gi":
			case "ESMLm-w9w":
			case "ESMLm-w9n":
			case "ESMLm-c5-E14":
			case "ESMLm-c5-GU10":
				return context.getString(R.string.eglo_bulb);
			case "EPanel_120":
			case "EPanel_300":
			case "EPanel_600":
			case "EPanel_620":
			case "EPanel_450":
				return context.getString(R.string.eglo_panel);
			case "ESpot_120":
			case "ESpot_170":
			case "ESpot_225":
			case "ETriSpot_85":
				return context.getString(R.string.eglo_spot);
			case "ECeil_G30":
			case "ECeil_G38":
			case "EMod_Ceil":
			case "ECeil_G60":
				return context.getString(R.string.eglo_ceiling);
			case "EFueva_225r":
			case "EFueva_300r":
			case "EFueva_225s":
			case "EFueva_300s":
				return context.getString(R.string.eglo_surface);
			case "ERCUm":
				return context.getString(R.string.eglo_rcu);
			case "KSMLm-c9s":
			case "KSMLm-c9":
			case "KSMLm-c9i":
			case "KSMLm-c13g":
			case "KSMLm-c13gs":
			case "KSMLm-c13gi":
			case "KSMLm-c5-E14":
			case "KSMLm-c5-GU10":
				return context.getString(R.string.keria_smart_light);
			case "ECeiling_30":
				return context.getString(R.string.eglo_ceiling);
			case "EPendant_30":
			case "EPendant_20":
				return context.getString(R.string.eglo_pendant);
			case "EStrip_5m":
			case "EStrip_3m":
				return context.getString(R.string.eglo_strip);
			case "EOutdoor_w14w":
				return context.getString(R.string.eglo_outdoor);
			case "GENLm":
				return context.getString(R.string.generic_light_mesh);
			case "EPIRm":
				return context.getString(R.string.eglo_pir);
			default:
				// For unknown models the result depends only on device.friendlyName. Because name
				// is checked for null first, the later device.friendlyName calls cannot hit null.
				String name = device.friendlyName;
				// Only a name that differs from the model name and from placeholder ids is shown
				if ((name != null) && !name.equals(device.modelName) && !device.friendlyName.equals("unpaired")
					&& !device.friendlyName.startsWith("R-") && !device.friendlyName.startsWith("S-")
					&& !device.friendlyName.startsWith("P-")) {
					// Worked cases: "Desk lamp" is returned; "unpaired", "R-12", "S-4" or "P-7"
					// give null. These are the same R-, S- and P- prefixes that
					// resetPopupNewDevice treats as device keys.
					return device.friendlyName;
				}
				return null;
		}
	}

	/**
	 * Allows disco mode unless the version's major part, the text before the first '.', parses
	 * below 2. For example, "1.9.3" gives false, while "2.0" and "10.1" give true.
	 */
	public static boolean isDiscoModeCompatible(String firmwareVersion) {
		// A missing firmware version counts as compatible.
		if (firmwareVersion == null)
			return true;

		// secondDigit holds the index of the first '.'. A version with no dot (-1) or one starting
		// with a dot (0) skips the check and returns true. A non-numeric prefix such as "v1.2"
		// makes Integer.parseInt throw NumberFormatException.
		int secondDigit = firmwareVersion.indexOf(".");
		if (secondDigit > 0 && Integer.parseInt(firmwareVersion.substring(0, secondDigit)) < 2)
			return false;

		return true;
	}

	/**
	 * Decides whether newer firmware exists, starting from the version stored in the database for
	 * this uuid. Mesh devices are checked through SmartLEDRx against the app's assets. Plugs,
	 * switches and EPIRm compare against FirmwareInfo, and every other device returns false.
	 * IOException is declared and not caught here, so callers must handle it.
	 */
	public static boolean isUpdateAvailable(Device device)
		throws IOException {
		Device updateDevice;
		String deviceFirmwareVersion = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
		if (isMeshDevice(device)) {
			updateDevice = null;
			String meshFirmwareVersion;
			// If we are in a mesh, check if we have a more up-to-date device from the manager.
			if ((updateDevice = DeviceManager.getInstance().getDeviceByUUID(device.uuid)) != null) {
				meshFirmwareVersion = getFirmwareVersion(updateDevice);
			}
			else {
				meshFirmwareVersion = getFirmwareVersion(device);
			}
			// An empty or null live version leaves the database value in place. If both are
			// missing, deviceFirmwareVersion stays null and the method logs and returns false
			// below.
			if (!TextUtils.isEmpty(meshFirmwareVersion)) {
				deviceFirmwareVersion = meshFirmwareVersion;
			}
			// The product id and the asset manager are computed before the null check and are used
			// only by the SmartLEDRx call.
			int productId = getProductId(device.modelName);
			AssetManager assetManager =
				SingletonApplication.INSTANCE.getApplicationContext().getAssets();
			String hardwareVersion = getHardwareVersion(device);
			String otaDeviceHardwareVersion;
			if (deviceFirmwareVersion != null) {
				// Firmware "1.0.2" ignores any reported hardware version: models containing "SMLm"
				// (including ESMLm-* and KSMLm-*, where indexOf returns 1) get "1.1" and the rest
				// get "1.0".
				if (deviceFirmwareVersion.equals("1.0.2")) {
					otaDeviceHardwareVersion =
						device.modelName.indexOf("SMLm") > -1 ? "1.1" : "1.0";
				}
				else if (TextUtils.isEmpty(hardwareVersion)) {
					otaDeviceHardwareVersion = device.hardwareVersion;
					if (TextUtils.isEmpty(otaDeviceHardwareVersion)) {
						otaDeviceHardwareVersion = "1.1";
					}
				}
				else {
					otaDeviceHardwareVersion = hardwareVersion;
					// A reported "0.0" is replaced by the same "SMLm" rule. For example, ESMLm-c9
					// on firmware "1.2.0" reporting "0.0" is checked as hardware "1.1".
					if (hardwareVersion.equals("0.0")) {
						otaDeviceHardwareVersion =
							device.modelName.indexOf("SMLm") > -1 ? "1.1" : "1.0";
					}
				}
			} else {
				Log.e("DeviceUtils","isUpdateAvailable() firmware version not found for device "+device);
				return false;
			}
			// The answer for mesh devices is whatever SmartLEDRx reports for this product id,
			// firmware and derived hardware version; the plug branch below is never reached for
			// them.
			return SmartLEDRx.isUpdateAvailable(assetManager, productId, deviceFirmwareVersion,
				otaDeviceHardwareVersion);
		}

		// Check firmware for plugs, switches and PIR sensors
		if ((com.melmelio.core.util.DeviceUtils.isPlug(device.modelName) || com.melmelio.core.util.DeviceUtils.isSwitch(device) || device.modelName.equals("EPIRm"))) {
			FirmwareInfo firmwareInfo = FirmwareInfo.get(SingletonApplication.INSTANCE.getApplicationContext(), device);
			// A null FirmwareInfo means no reference version is known, and the method ends with
			// false.
			if (firmwareInfo != null) {
				// An empty or null stored version is replaced by "0" before the comparison.
				String currentFirmware = TextUtils.isEmpty(deviceFirmwareVersion) ? "0" : deviceFirmwareVersion;
				int v = FirmwareInfo.compare(firmwareInfo.version, currentFirmware);
				// Only a positive compare result, where the available version ranks above the
				// current one, counts as an update; equal versions give false.
				if (v > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Removes preference entries whose keys look like device ids, leaving all other keys
	 * untouched. An empty preferences map does nothing.
	 */
	public static void resetPopupNewDevice(SharedPreferences sharedPreferences) {
		boolean found;

		Map<String, ?> map = sharedPreferences.getAll();
		// Remove every entry whose key is a device UUID or starts with a known device id prefix
		for (String uuid : map.keySet()) {
			found = false;

			// The null guard keeps a null key from reaching matches and startsWith.
			if (uuid != null) {
				// matches needs the whole key to fit the 8-4-4-4-12 hex pattern, in either case.
				// "123e4567-e89b-12d3-a456-426614174000" matches, while the same value wrapped in
				// braces or without hyphens does not.
				if (uuid.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
					found = true;
				}
				else if (uuid.startsWith("R-") || uuid.startsWith("S-") || uuid.startsWith("P-")) {
					found = true;
				}
				else if (uuid.startsWith("Hue_")) {
					found = true;
				}
				else if (uuid.startsWith("Lightify_")) {
					found = true;
				}
				else if (uuid.startsWith("UPnPLight_")) {
					found = true;
				}
			}

			if (found) {
				// Each matching key gets its own editor and apply call, so removals are queued one
				// at a time rather than committed in a single batch.
				sharedPreferences.edit().remove(uuid).apply();
			}
		}
	}
}
