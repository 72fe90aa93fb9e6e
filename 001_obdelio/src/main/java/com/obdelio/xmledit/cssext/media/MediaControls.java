/*
 * A JavaFX control bar for a media player: a play/pause button, a time slider with a position
 * label, a mute toggle and a volume slider. The constructor builds the widgets and then wires them
 * both ways. Button actions and slider drags call the player, while listeners on the player's
 * status and current time update icons, enablement, slider position and label. The time slider
 * runs 0 to 100 as a percentage of the cycle duration, converted through secondsToPercent. After
 * construction, the player's volume follows the volume slider through a binding.
 */
package com.obdelio.xmledit.cssext.media;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

class MediaControls extends HBox
{
	public final javafx.scene.media.MediaPlayer mediaPlayer;
	/**
	 * Read once at construction; neither the label's total nor the percentage factor is updated
	 * later.
	 */
	private Duration cycleDuration;
	/**
	 * Percent of the slider per second of media. For a 200 s clip, 100 / 200 = 0.5, so 30 s puts
	 * the thumb at 15. It stays 0 when the duration is unknown or indefinite, which also turns off
	 * seeking.
	 */
	private double secondsToPercent;

	private ImageView playIcon;
	private Tooltip playTooltip;

	private ImageView pauseIcon;
	private Tooltip pauseTooltip;

	private Button playButton;
	private double timeSliderNextValue;
	private Slider timeSlider;

	private Label timeLabel;

	private ImageView volumeIcon;
	private Tooltip volumeTooltip;

	private ImageView mutedIcon;
	private Tooltip mutedTooltip;

	private ToggleButton volumeButton;
	private Slider volumeSlider;

	public MediaControls(javafx.scene.media.MediaPlayer mediaPlayer)
	{
		this.mediaPlayer = mediaPlayer;

		cycleDuration = mediaPlayer.getCycleDuration();
		if (!cycleDuration.isIndefinite() &&
				!cycleDuration.isUnknown()) {
			secondsToPercent = 100 / cycleDuration.toSeconds();
		}

		setAlignment(Pos.CENTER);
		setSpacing(8);
		setStyle("-fx-background-color: rgba(40,40,40,0.75); -fx-padding: 4;");

		playIcon = new ImageView(new Image(
			MediaControls.class.getResourceAsStream("play.png")));
		playTooltip = new Tooltip(Msg.msg("playToolTip"));

		pauseIcon = new ImageView(new Image(
			MediaControls.class.getResourceAsStream("pause.png")));
		pauseTooltip = new Tooltip(Msg.msg("pauseToolTip"));

		playButton = new Button();
		playButton.setGraphic(playIcon);
		playButton.setTooltip(playTooltip);
		playButton.setMinWidth(Region.USE_PREF_SIZE);
		timeSlider = new Slider(0, 100, 0);
		timeSlider.setMinWidth(64);
		timeSlider.setPrefWidth(96);
		timeSlider.setMaxWidth(Double.MAX_VALUE);

		HBox.setHgrow(timeSlider, Priority.ALWAYS);

		timeLabel = new Label("00:00 / 00:00");

		Font font = timeLabel.getFont();
		// Monospace digits all have the same width. Together with the minimum width set below,
		// this keeps the label from resizing as the time advances.
		timeLabel.setFont(Font.font("monospace", font.getSize() - 1));

		timeLabel.setTextFill(Color.LIGHTGRAY);
		timeLabel.setMinWidth(Region.USE_PREF_SIZE);

		volumeIcon = new ImageView(new Image(
			MediaControls.class.getResourceAsStream("volume.png")));
		volumeTooltip = new Tooltip(Msg.msg("volumeOnToolTip"));

		mutedIcon = new ImageView(new Image(
			MediaControls.class.getResourceAsStream("muted.png")));
		mutedTooltip = new Tooltip(Msg.msg("volumeOffToolTip"));

		volumeButton = new ToggleButton();
		volumeButton.setMinWidth(Region.USE_PREF_SIZE);
		// Starts at the player's current volume, so the bind at the end of the constructor leaves
		// the volume unchanged.
		volumeSlider = new Slider(0, 1, mediaPlayer.getVolume());
		volumeSlider.setMinWidth(32);
		volumeSlider.setPrefWidth(48);
		volumeSlider.setMaxWidth(Slider.USE_PREF_SIZE);

		// Sets the initial selected state, icon, tooltip and slider enablement from the player's
		// mute flag.
		muteToggled();

		getChildren().addAll(
			playButton,
			timeSlider, timeLabel,
			volumeButton, volumeSlider);

		// PLAYING or STALLED pauses; READY, PAUSED or STOPPED plays; any other status, or null,
		// does nothing.
		playButton.setOnAction((evt) -> {
			javafx.scene.media.MediaPlayer.Status status = mediaPlayer.getStatus();
			if (status != null) {
				switch (status) {
				case PLAYING:
				case STALLED:
					mediaPlayer.pause();
					break;
				case READY:
				case PAUSED:
				case STOPPED:
					mediaPlayer.play();
					break;
				default:
					break;
				}
			}
		});

		// The raw ChangeListener cast makes the values arrive as Object, so they are cast back to
		// Status.
		mediaPlayer.statusProperty().addListener(
			(ChangeListener)
			(observable, oldValue, newValue) -> {
				statusChanged((javafx.scene.media.MediaPlayer.Status) oldValue,
					(javafx.scene.media.MediaPlayer.Status) newValue);
			});

		mediaPlayer.currentTimeProperty().addListener(
			(InvalidationListener)
			(observable) -> {
				currentTimeChanged();
			});

		// valueChanging is true while the thumb is dragged; timeSliderDragged seeks when the drag
		// ends.
		timeSlider.valueChangingProperty().addListener(
			(observable, oldValue, newValue) -> {
				timeSliderDragged(oldValue, newValue);
			});

		volumeButton.setOnAction((evt) -> {
			mediaPlayer.setMute(!mediaPlayer.isMute());
			muteToggled();
		});

		// From here on the slider owns the volume: setting volumeProperty directly while it is
		// bound throws.
		mediaPlayer.volumeProperty().bind(volumeSlider.valueProperty());
	}

	private void statusChanged(javafx.scene.media.MediaPlayer.Status oldStatus,
		javafx.scene.media.MediaPlayer.Status status)
	{
		if (status != null) {
			switch (status) {
			case PLAYING:
				playButton.setGraphic(pauseIcon);
				playButton.setTooltip(pauseTooltip);
				break;
			// STALLED keeps whichever icon and tooltip were already showing.
			case STALLED:
				// don't change playButton
				break;
			default:
				playButton.setGraphic(playIcon);
				playButton.setTooltip(playTooltip);
				break;
			}
		}

		// Only play and seek are disabled for these states; the volume controls stay enabled.
		boolean disable = (status == null ||
			status == javafx.scene.media.MediaPlayer.Status.UNKNOWN ||
			status == javafx.scene.media.MediaPlayer.Status.HALTED ||
			status == javafx.scene.media.MediaPlayer.Status.DISPOSED);

		playButton.setDisable(disable);
		timeSlider.setDisable(disable);
	}

	private void currentTimeChanged()
	{
		Duration currentTime = mediaPlayer.getCurrentTime();

		// The thumb is not moved while the user drags it, so playback updates do not fight the
		// drag. With secondsToPercent at 0, the thumb stays at 0.
		if (!timeSlider.isValueChanging()) {
			timeSlider.adjustValue(currentTime.toSeconds() * secondsToPercent);
		}

		StringBuilder strBuf = new StringBuilder();
		strBuf.append(formatDuration(currentTime));
		strBuf.append(" / ");
		strBuf.append(formatDuration(cycleDuration));

		timeLabel.setText(strBuf.toString());
	}

	private static String formatDuration(Duration duration)
	{
		if (duration.isIndefinite() ||
				duration.isUnknown()) {
			return "00:00";
		} else {
			// Rounded to whole seconds, and minutes are not wrapped into hours: 3725.4 s becomes
			// 3725, printed as "62:05".
			int seconds = (int) Math.rint(duration.toSeconds());
			int minutes = seconds / 60;
			seconds = seconds % 60;

			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	private void timeSliderDragged(Boolean oldValue, Boolean newValue)
	{
		// Acts only on the true-to-false edge, that is, when a drag ends, and only for a known
		// duration. The value is divided back into seconds: 15 / 0.5 = 30 s.
		if (oldValue && !newValue && secondsToPercent > 0) {
			if (mediaPlayer.getStatus() == javafx.scene.media.MediaPlayer.Status.STOPPED) {
				mediaPlayer.pause();
			}

			mediaPlayer.seek(Duration.seconds(
				timeSlider.getValue() / secondsToPercent));
		}
	}

	private void muteToggled()
	{
		// Called again after each toggle, because nothing here listens to the player's mute
		// property.
		if (mediaPlayer.isMute()) {
			volumeButton.setSelected(true);
			volumeButton.setGraphic(mutedIcon);
			volumeButton.setTooltip(mutedTooltip);
			volumeSlider.setDisable(true);
		} else {
			volumeButton.setSelected(false);
			volumeButton.setGraphic(volumeIcon);
			volumeButton.setTooltip(volumeTooltip);
			volumeSlider.setDisable(false);
		}

	}
}
