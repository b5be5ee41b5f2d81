/*
 * Mutable holder of report output options: a disclaimer text and flags for showing a logo, weather
 * information and the address. All four values must be given at construction, and the setters
 * change them afterwards.
 */
package io.bau.regiebericht.android.model;

public class ReportSettings {

	/**
	 * Holds whatever was passed, null included, with no default applied.
	 */
	private String disclaimer;
	private boolean showLogo;
	private boolean showWeatherInformation;
	private boolean showAddress;

	public ReportSettings(String disclaimer, boolean showLogo,
			boolean showWeatherInformation, boolean showAddress) {
		this.disclaimer = disclaimer;
		this.showLogo = showLogo;
		this.showWeatherInformation = showWeatherInformation;
		this.showAddress = showAddress;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public boolean isShowLogo() {
		return showLogo;
	}

	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}

	public boolean isShowWeatherInformation() {
		return showWeatherInformation;
	}

	public void setShowWeatherInformation(boolean showWeatherInformation) {
		this.showWeatherInformation = showWeatherInformation;
	}

	public boolean isShowAddress() {
		return showAddress;
	}

	public void setShowAddress(boolean showAddress) {
		this.showAddress = showAddress;
	}

}
