package com.obdelio.xmledit.cssext.media;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaView;

/**
 * Plays the audio or video described by an element, using JavaFX media.
 *
 * <p>An instance created with the no-argument constructor is the
 * {@link ComponentFactory} named in a style sheet, e.g.
 * <code>component("com.obdelio.xmledit.cssext.media.MediaPlayer", delegate, 
 * "my.MediaPlayerDelegate")</code>. The parameters are name/value pairs; "delegate" names the
 * {@link MediaPlayerDelegate} class which maps the element to a {@link MediaInfo}
 * (default: {@link HTMLMediaPlayerDelegate}). The factory creates a new MediaPlayer for each
 * element.
 */
public class MediaPlayer extends JPanel implements ComponentFactory
{
	public static final int DEFAULT_WIDTH = 320;
	public static final int DEFAULT_HEIGHT = 180;

	/** null for the factory. */
	public final Element element;
	public final MediaPlayerDelegate delegate;
	public final MediaInfo mediaInfo;

	// Set on the event dispatch thread, read on the JavaFX thread.
	private volatile JFXPanel fxPanel;
	// Used on the JavaFX thread only.
	private javafx.scene.media.MediaPlayer player;

	/**
	 * Creates the factory.
	 */
	public MediaPlayer()
	{
		element = null;
		delegate = null;
		mediaInfo = null;
	}

	public MediaPlayer(Element element, MediaPlayerDelegate delegate, MediaInfo mediaInfo)
	{
		super(new BorderLayout());
		this.element = element;
		this.delegate = delegate;
		this.mediaInfo = mediaInfo;

		int width = (mediaInfo.width > 0) ? mediaInfo.width : DEFAULT_WIDTH;
		int height = (mediaInfo.height > 0) ? mediaInfo.height : DEFAULT_HEIGHT;
		setPreferredSize(new Dimension(width, height));
	}

	// -----------------------------------------------------------------------
	// ComponentFactory
	// -----------------------------------------------------------------------

	public Component createComponent(Element element, Style style,
		StyleValue[] parameters, StyledViewFactory viewFactory, boolean[] stretchable)
	{
		MediaPlayerDelegate delegate = createDelegate(parameters, element);
		delegate.initDelegate(element, style, parameters, viewFactory);

		MediaInfo info = new MediaInfo();
		delegate.getMediaInfo(element, info);

		return new MediaPlayer(element, delegate, info);
	}

	/**
	 * Returns an instance of the class named by parameter "delegate", else an
	 * HTMLMediaPlayerDelegate.
	 *
	 * @exception IllegalArgumentException if the delegate class cannot be instantiated
	 */
	public static MediaPlayerDelegate createDelegate(StyleValue[] parameters, Element element)
	{
		String className = null;
		for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
			StyleValue name = parameters[i];
			if ((name.type == StyleValue.Type.IDENTIFIER || 
					name.type == StyleValue.Type.STRING) &&
					"delegate".equals(name.string)) {
				className = parameters[i + 1].stringValue(element);
			}
		}

		if (className == null) {
			return new HTMLMediaPlayerDelegate();
		}

		try {
			return (MediaPlayerDelegate) Class.forName(className.trim())
				.getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			throw new IllegalArgumentException(
				Msg.msg("cannotCreateDelegate", className, ThrowableUtil.reason(e)), e);
		}
	}

	// -----------------------------------------------------------------------
	// Playing
	// -----------------------------------------------------------------------

	public void addNotify()
	{
		super.addNotify();

		if (fxPanel == null) {
			// Keeps the JavaFX runtime alive when the last JFXPanel goes away.
			fxPanel = new JFXPanel();
			Platform.setImplicitExit(false);
			add(fxPanel, BorderLayout.CENTER);

			final JFXPanel panel = fxPanel;
			Platform.runLater(() -> initScene(panel));
		}
	}

	public void removeNotify()
	{
		// The player is rebuilt if this component is added again.
		if (fxPanel != null) {
			remove(fxPanel);
			fxPanel = null;

			// Queued after initScene, so the player, if any, exists by then.
			Platform.runLater(() -> {
				if (player != null) {
					player.dispose();
					player = null;
				}
			});
		}

		super.removeNotify();
	}

	/**
	 * Runs on the JavaFX thread. Plays the first source which JavaFX can open.
	 */
	private void initScene(JFXPanel panel)
	{
		BorderPane root = new BorderPane();
		root.setStyle("-fx-background-color: black;");

		javafx.scene.media.MediaPlayer mediaPlayer = null;
		String error = Msg.msg("noSources");

		for (MediaInfo.Source source : mediaInfo.sources) {
			try {
				Media media = new Media(source.src.url.toExternalForm());
				mediaPlayer = new javafx.scene.media.MediaPlayer(media);
				break;
			} catch (Exception e) {
				error = Msg.msg("cannotPlay", source.src.href, ThrowableUtil.reason(e));
			}
		}

		if (mediaPlayer == null) {
			javafx.scene.control.Label label = new javafx.scene.control.Label(error);
			label.setWrapText(true);
			label.setStyle("-fx-text-fill: lightgray;");
			root.setCenter(label);
			panel.setScene(new Scene(root));
			return;
		}

		mediaPlayer.setAutoPlay(mediaInfo.autoPlay);
		mediaPlayer.setCycleCount(mediaInfo.loop ? 
			javafx.scene.media.MediaPlayer.INDEFINITE : 1);
		mediaPlayer.setMute(mediaInfo.muted);

		MediaView mediaView = new MediaView(mediaPlayer);
		mediaView.setPreserveRatio(true);
		StackPane center = new StackPane();

		if (mediaInfo.poster != null) {
			// The poster is shown until the media plays.
			ImageView posterView = new ImageView(
				new Image(mediaInfo.poster.url.toExternalForm(), true));
			posterView.setPreserveRatio(true);
			posterView.fitWidthProperty().bind(center.widthProperty());
			posterView.fitHeightProperty().bind(center.heightProperty());
			mediaPlayer.statusProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == javafx.scene.media.MediaPlayer.Status.PLAYING) {
					posterView.setVisible(false);
				}
			});
			center.getChildren().add(posterView);
		}

		mediaView.fitWidthProperty().bind(center.widthProperty());
		mediaView.fitHeightProperty().bind(center.heightProperty());
		center.getChildren().add(mediaView);
		root.setCenter(center);

		final javafx.scene.media.MediaPlayer readyPlayer = mediaPlayer;
		mediaPlayer.setOnReady(() -> {
			if (mediaInfo.controls) {
				root.setBottom(new MediaControls(readyPlayer));
			}
		});

		mediaPlayer.setOnError(() -> {
			root.setCenter(new javafx.scene.control.Label(
				ThrowableUtil.reason(readyPlayer.getError())));
		});

		if (fxPanel != panel) {
			// Removed from its parent meanwhile.
			mediaPlayer.dispose();
			return;
		}
		player = mediaPlayer;
		panel.setScene(new Scene(root));
	}

	// -----------------------------------------------------------------------
	// Editing
	// -----------------------------------------------------------------------

	/**
	 * Lets the user edit the media info of this player in a dialog box and, unless the user
	 * cancels or changes nothing, stores it in the element by the means of the delegate.
	 *
	 * @param picker the location where to start choosing media files; 
	 * may be null (the location of the document is used)
	 * @return true if the element has been modified
	 */
	public boolean editMediaInfo(URL picker)
	{
		if (picker == null) {
			picker = element.getBaseURL();
		}

		EditDialog dialog = new EditDialog(this, picker);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		MediaInfo info = dialog.result;
		if (info == null || info.equals(mediaInfo)) {
			return false;
		}

		Document doc = element.getDocument();
		if (doc != null) {
			doc.beginEdit();
		}
		try {
			delegate.setMediaInfo(element, info);
		} finally {
			if (doc != null) {
				doc.endEdit();
			}
		}
		return true;
	}

	/**
	 * Parses the lines of the sources text: each non-blank line is an href optionally followed by
	 * white space and a media type.
	 *
	 * @exception IllegalArgumentException if an href cannot be resolved against baseURL
	 */
	static MediaInfo.Source[] parseSources(String text, URL baseURL)
	{
		MediaInfo info = new MediaInfo();

		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}

			String href = line;
			String type = null;
			int space = indexOfSpace(line);
			if (space > 0) {
				href = line.substring(0, space);
				type = line.substring(space + 1).trim();
			}

			info.addSource(toLocation(baseURL, href), type);
		}

		return info.sources;
	}

	private static int indexOfSpace(String s)
	{
		for (int i = 0; i < s.length(); ++i) {
			if (Character.isWhitespace(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static Location toLocation(URL baseURL, String href)
	{
		Location location = MediaUtil.createLocation(baseURL, href);
		if (location == null) {
			throw new IllegalArgumentException(Msg.msg("invalidLocation", href));
		}
		return location;
	}

	private static final class EditDialog extends DialogBase
	{
		private final MediaPlayer mediaPlayer;
		private final URL picker;

		private JTextArea sourcesText;
		private JTextField posterField;
		private JCheckBox autoPlayToggle;
		private JCheckBox loopToggle;
		private JCheckBox mutedToggle;
		private JCheckBox controlsToggle;
		private JSpinner widthSpinner;
		private JSpinner heightSpinner;

		/** null if canceled. */
		public MediaInfo result;

		public EditDialog(MediaPlayer mediaPlayer, URL picker)
		{
			super(mediaPlayer, Msg.msg("editMediaInfo"), true);
			this.mediaPlayer = mediaPlayer;
			this.picker = picker;
			initialize(mediaPlayer, OK_CANCEL_BUTTONS | RESIZABLE);
		}

		protected Component createForm()
		{
			MediaInfo info = mediaPlayer.mediaInfo;

			JPanel form = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.insets.bottom = 5;
			c.insets.right = 5;

			StringBuilder buffer = new StringBuilder();
			for (MediaInfo.Source source : info.sources) {
				buffer.append(source.src.href);
				if (source.type != null) {
					buffer.append(' ').append(source.type);
				}
				buffer.append('\n');
			}
			sourcesText = new JTextArea(buffer.toString(), 4, 40);

			c.gridx = 0; c.gridy = 0;
			form.add(new JLabel(Msg.msg("sources")), DialogUtil.px(c));
			JButton addSource = new JButton(Msg.msg("addSource"));
			addSource.addActionListener((e) -> {
				String href = chooseHref();
				if (href != null) {
					sourcesText.append(href + "\n");
				}
			});
			c.gridx = 1; c.anchor = GridBagConstraints.EAST;
			form.add(addSource, DialogUtil.px(c));

			c.gridx = 0; c.gridy = 1; c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH; c.weightx = 1; c.weighty = 1;
			form.add(new JScrollPane(sourcesText), DialogUtil.px(c));

			c.gridy = 2; c.gridwidth = 1; 
			c.fill = GridBagConstraints.NONE; c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			form.add(new JLabel(Msg.msg("poster")), DialogUtil.px(c));

			posterField = new JTextField(
				(info.poster == null) ? "" : info.poster.href, 30);
			JButton choosePoster = new JButton(Msg.msg("browse"));
			choosePoster.addActionListener((e) -> {
				String href = chooseHref();
				if (href != null) {
					posterField.setText(href);
				}
			});
			JPanel posterPane = new JPanel(new BorderLayout(5, 0));
			posterPane.add(posterField, BorderLayout.CENTER);
			posterPane.add(choosePoster, BorderLayout.EAST);
			c.gridy = 3; c.gridwidth = 2; c.fill = GridBagConstraints.HORIZONTAL;
			form.add(posterPane, DialogUtil.px(c));

			autoPlayToggle = new JCheckBox(Msg.msg("autoPlay"), info.autoPlay);
			loopToggle = new JCheckBox(Msg.msg("loop"), info.loop);
			mutedToggle = new JCheckBox(Msg.msg("muted"), info.muted);
			controlsToggle = new JCheckBox(Msg.msg("controls"), info.controls);
			JPanel toggles = new JPanel(new java.awt.GridLayout(1, 0));
			toggles.add(autoPlayToggle);
			toggles.add(loopToggle);
			toggles.add(mutedToggle);
			toggles.add(controlsToggle);
			c.gridy = 4;
			form.add(toggles, DialogUtil.px(c));

			widthSpinner = new JSpinner(
				new SpinnerNumberModel(info.width, 0, Integer.MAX_VALUE, 10));
			heightSpinner = new JSpinner(
				new SpinnerNumberModel(info.height, 0, Integer.MAX_VALUE, 10));
			JPanel size = new JPanel(new java.awt.GridLayout(1, 0, 5, 0));
			size.add(new JLabel(Msg.msg("width")));
			size.add(widthSpinner);
			size.add(new JLabel(Msg.msg("height")));
			size.add(heightSpinner);
			c.gridy = 5; c.fill = GridBagConstraints.NONE;
			form.add(size, DialogUtil.px(c));

			return form;
		}

		/**
		 * Returns the chosen file as an href relative to the element, or null if canceled.
		 */
		private String chooseHref()
		{
			URL url = ChooseURL.chooseOpenFileURL(this, picker, null);
			if (url == null) {
				return null;
			}
			return URLUtil.getRawRelativePath(url, 
				mediaPlayer.element.getBaseURL());
		}

		public void ok()
		{
			URL baseURL = mediaPlayer.element.getBaseURL();
			MediaInfo info = new MediaInfo();

			try {
				info.sources = parseSources(sourcesText.getText(), baseURL);

				String poster = posterField.getText().trim();
				if (poster.length() > 0) {
					info.poster = toLocation(baseURL, poster);
				}
			} catch (IllegalArgumentException e) {
				Alert.showError(this, e.getMessage());
				return;
			}

			info.autoPlay = autoPlayToggle.isSelected();
			info.loop = loopToggle.isSelected();
			info.muted = mutedToggle.isSelected();
			info.controls = controlsToggle.isSelected();
			info.width = (Integer) widthSpinner.getValue();
			info.height = (Integer) heightSpinner.getValue();

			result = info;
			close();
		}
	}
}
