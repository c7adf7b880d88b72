// Stand-in for PolyScope (the host program): renders a contribution's HTML view to Swing and binds it.
package standin.polyscope;

import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.HTMLComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Each element with an id becomes the component its annotated field is declared as (or, without
 * a field, the one its tag suggests), is injected into that field, and its events call the
 * method annotated with the same id. Static text is kept; styles are ignored but display:none and
 * a height in px.
 */
public class HtmlView {
	private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<[!?][^>]*>|<(/?)(\\w+)([^>]*)>|([^<]+)", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
	private static final Pattern ENTITY = Pattern.compile("&(#?\\w+);");
	private static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "br", "h1", "h2", "h3", "h4", "h5",
			"h6", "table", "tr", "ul", "ol", "li", "hr", "form", "fieldset", "legend", "section", "center"));
	private static final Set<String> SKIPPED = new HashSet<String>(Arrays.asList("head", "style", "script", "title"));

	private final Object contribution;
	private final Map<String, Field> fields = new HashMap<String, Field>();
	private final Map<String, Method> handlers = new HashMap<String, Method>();
	private final Map<String, JComponent> components = new HashMap<String, JComponent>();
	private final Map<String, ButtonGroup> radioGroups = new HashMap<String, ButtonGroup>();
	private final JPanel panel = panel(true);
	private final Deque<JPanel> containers = new ArrayDeque<JPanel>();
	private final Deque<Boolean> divs = new ArrayDeque<Boolean>();
	private JPanel row;
	private String skipTo;
	private JComponent textOwner;
	private String textOwnerTag;
	private int textOwnerDepth;
	private Drop select;
	private int headings;
	/** True while the contribution selects a radio: that is no user change. */
	private boolean codeSelectsRadio;

	public HtmlView(String html, Object contribution) {
		this.contribution = contribution;
		for (Class<?> c = contribution.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				String id = id(f);
				if (id != null && !fields.containsKey(id)) {
					f.setAccessible(true);
					fields.put(id, f);
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				String id = id(m);
				if (id != null && !handlers.containsKey(id)) {
					m.setAccessible(true);
					handlers.put(id, m);
				}
			}
		}
		containers.push(panel);
		Matcher m = TOKEN.matcher(html);
		while (m.find()) {
			if (m.group(4) != null) {
				if (skipTo == null) {
					text(m.group(4));
				}
			} else if (m.group(2) != null) {
				String tag = m.group(2).toLowerCase();
				if (skipTo != null) {
					if (tag.equals(skipTo) && !m.group(1).isEmpty()) {
						skipTo = null;
					}
				} else if (m.group(1).isEmpty()) {
					startTag(tag, attributes(m.group(3)));
				} else {
					endTag(tag);
				}
			}
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	/** The Swing component made for the element with this id, or null. */
	public JComponent getComponent(String id) {
		return components.get(id);
	}

	private static String id(AnnotatedElement e) {
		if (e.getAnnotation(Input.class) != null) {
			return e.getAnnotation(Input.class).id();
		}
		if (e.getAnnotation(Label.class) != null) {
			return e.getAnnotation(Label.class).id();
		}
		if (e.getAnnotation(Select.class) != null) {
			return e.getAnnotation(Select.class).id();
		}
		if (e.getAnnotation(Div.class) != null) {
			return e.getAnnotation(Div.class).id();
		}
		return null;
	}

	private static Map<String, String> attributes(String text) {
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find()) {
			String value = m.group(2) == null ? "" : m.group(2);
			if (value.startsWith("\"") || value.startsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			attributes.put(m.group(1).toLowerCase(), decode(value));
		}
		return attributes;
	}

	private static String decode(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String c = e.equals("nbsp") ? " " : e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
					: e.equals("quot") ? "\"" : e.equals("deg") ? "\u00b0" : m.group();
			if (e.startsWith("#")) {
				c = String.valueOf((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static JPanel panel(boolean column) {
		JPanel p = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		if (column) {
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		} else {
			p.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));
		}
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		return p;
	}

	private JPanel row() {
		if (row == null) {
			row = panel(false);
			containers.peek().add(row);
		}
		return row;
	}

	private void text(String raw) {
		String text = decode(raw.replaceAll("\\s+", " ")).trim();
		if (text.isEmpty()) {
			return;
		}
		if (select != null) {
			select.addItems(Collections.singletonList(text));
		} else if (textOwner instanceof JLabel) {
			JLabel l = (JLabel) textOwner;
			l.setText(l.getText().isEmpty() ? text : l.getText() + " " + text);
		} else if (textOwner instanceof AbstractButton) {
			((AbstractButton) textOwner).setText(text);
		} else {
			JLabel l = new JLabel(text);
			if (headings > 0) {
				l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize2D() + 2));
			}
			row().add(l);
		}
	}

	private void startTag(String tag, Map<String, String> attributes) {
		if (SKIPPED.contains(tag)) {
			skipTo = tag;
			return;
		}
		if (tag.equals(textOwnerTag)) {
			textOwnerDepth++;
		}
		if (tag.matches("h[1-6]")) {
			headings++;
		}
		String id = attributes.get("id");
		Field field = id == null ? null : fields.get(id);
		String kind = field != null ? field.getType().getSimpleName() : kind(tag, attributes.get("type"), id);
		if (tag.equals("div") && (kind == null || kind.equals("DivComponent"))) {
			row = null;
			JPanel div = panel(true);
			containers.peek().add(div);
			containers.push(div);
			divs.push(true);
			if (id != null) {
				bind(id, div, new DivPanel(div), attributes);
			}
			return;
		}
		if (tag.equals("div")) {
			divs.push(false);
		}
		if (BLOCKS.contains(tag) || tag.equals("div")) {
			row = null;
		}
		if (kind == null) {
			return;
		}
		boolean hasText = !tag.equals("input") && !tag.equals("img");
		if (kind.equals("InputTextField")) {
			JTextField input = new JTextField(attributes.containsKey("size") ? Integer.parseInt(attributes.get("size")) : 8);
			Text text = new Text(input);
			text.setText(attributes.containsKey("value") ? attributes.get("value") : "");
			bind(id, input, text, attributes);
		} else if (kind.equals("InputCheckBox")) {
			JCheckBox box = new JCheckBox(attributes.containsKey("value") ? attributes.get("value") : "", attributes.containsKey("checked"));
			bind(id, box, new Check(box), attributes);
		} else if (kind.equals("InputRadioButton")) {
			JRadioButton radio = new JRadioButton("", attributes.containsKey("checked"));
			String name = attributes.containsKey("name") ? attributes.get("name") : "";
			if (!radioGroups.containsKey(name)) {
				radioGroups.put(name, new ButtonGroup());
			}
			radioGroups.get(name).add(radio);
			bind(id, radio, new Radio(radio), attributes);
		} else if (kind.equals("SelectDropDownList")) {
			select = new Drop(new JComboBox<Object>(), id);
			bind(id, select.box, select, attributes);
		} else if (kind.equals("Button")) {
			JButton button = new JButton(attributes.containsKey("value") ? attributes.get("value") : "");
			bind(id, button, null, attributes);
			if (hasText) {
				textOwner(tag, button);
			}
		} else {
			JLabel label = new JLabel("");
			bind(id, label, new TextLabel(label), attributes);
			if (hasText) {
				textOwner(tag, label);
			}
		}
	}

	private void textOwner(String tag, JComponent owner) {
		textOwner = owner;
		textOwnerTag = tag;
		textOwnerDepth = 1;
	}

	/** The component an element without an annotated field becomes, or null for none. */
	private static String kind(String tag, String type, String id) {
		if (tag.equals("input")) {
			if ("checkbox".equals(type)) {
				return "InputCheckBox";
			}
			if ("radio".equals(type)) {
				return "InputRadioButton";
			}
			return "button".equals(type) || "submit".equals(type) ? "Button" : "InputTextField";
		}
		if (tag.equals("select")) {
			return "SelectDropDownList";
		}
		if (tag.equals("button")) {
			return "Button";
		}
		return id == null || tag.equals("div") ? null : "LabelComponent";
	}

	private void endTag(String tag) {
		if (tag.equals(textOwnerTag) && --textOwnerDepth == 0) {
			textOwner = null;
			textOwnerTag = null;
		}
		if (tag.matches("h[1-6]")) {
			headings--;
		}
		if (tag.equals("select")) {
			select = null;
		}
		if (tag.equals("div") && !divs.isEmpty() && divs.pop()) {
			containers.pop();
		}
		if (BLOCKS.contains(tag) || tag.equals("div")) {
			row = null;
		}
	}

	/**
	 * Adds the component in the current row, injects the API component into the field with the
	 * same id, and routes the component's events to the handler with that id.
	 */
	private void bind(final String id, JComponent component, final HTMLComponent api, Map<String, String> attributes) {
		if (!(component instanceof JPanel)) {
			row().add(component);
		}
		String style = attributes.containsKey("style") ? attributes.get("style").replace(" ", "") : "";
		if (style.contains("display:none")) {
			component.setVisible(false);
		}
		Matcher height = Pattern.compile("height:(\\d+)px").matcher(style);
		if (height.find()) {
			component.setPreferredSize(new Dimension(component.getPreferredSize().width, Integer.parseInt(height.group(1))));
		}
		if (attributes.containsKey("disabled")) {
			component.setEnabled(false);
		}
		if (id == null) {
			return;
		}
		components.put(id, component);
		Field field = fields.get(id);
		if (field != null && api != null && field.getType().isInstance(api)) {
			try {
				field.set(contribution, api);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (component instanceof JTextField) {
			final Text text = (Text) api;
			text.field.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					text.committed = text.field.getText();
					fire(id, InputEvent.EventType.ON_CHANGE);
				}
			});
			text.field.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					if (!text.field.getText().equals(text.committed)) {
						text.committed = text.field.getText();
						fire(id, InputEvent.EventType.ON_CHANGE);
					}
				}
			});
		} else if (component instanceof JCheckBox || component instanceof JRadioButton) {
			if (component instanceof JRadioButton) {
				// A radio the user deselects by selecting another one of its group changes too.
				((JRadioButton) component).addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.DESELECTED && !codeSelectsRadio) {
							fire(id, InputEvent.EventType.ON_CHANGE);
						}
					}
				});
			}
			((AbstractButton) component).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fire(id, InputEvent.EventType.ON_CHANGE);
				}
			});
		} else if (component instanceof JLabel || component instanceof JButton) {
			// Only ON_PRESSED is fired, on the mouse press. No ON_RELEASED event is ever sent for
			// a label or button, although the real host also reports the release.
			component.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					fire(id, InputEvent.EventType.ON_PRESSED);
				}
			});
		}
	}

	private void fire(String id, final InputEvent.EventType type) {
		call(id, new InputEvent() {
			@Override
			public InputEvent.EventType getEventType() {
				return type;
			}
		});
	}

	private void call(String id, Object event) {
		Method handler = handlers.get(id);
		if (handler == null) {
			return;
		}
		try {
			if (handler.getParameterTypes().length == 0) {
				handler.invoke(contribution);
			} else if (handler.getParameterTypes()[0].isInstance(event)) {
				handler.invoke(contribution, event);
			}
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A label shows its image instead of its text while it has one. */
	private static final class TextLabel implements LabelComponent {
		private final JLabel label;
		private String hiddenText;

		TextLabel(JLabel label) {
			this.label = label;
		}

		@Override
		public String getText() {
			return label.getIcon() == null ? label.getText() : hiddenText;
		}

		@Override
		public void setText(String text) {
			if (label.getIcon() == null) {
				label.setText(text);
			} else {
				hiddenText = text;
			}
		}

		@Override
		public void setImage(BufferedImage image) {
			String text = getText();
			label.setIcon(image == null ? null : new ImageIcon(image));
			label.setText(image == null ? text : "");
			hiddenText = text;
		}
	}

	private static final class Text implements InputTextField {
		private final JTextField field;
		private String committed;

		Text(JTextField field) {
			this.field = field;
		}

		@Override
		public String getText() {
			return field.getText();
		}

		@Override
		public void setText(String text) {
			committed = text;
			field.setText(text);
		}

		@Override
		public void setEnabled(boolean enabled) {
			field.setEnabled(enabled);
		}
	}

	private static final class Check implements InputCheckBox {
		private final JCheckBox box;

		Check(JCheckBox box) {
			this.box = box;
		}

		@Override
		public boolean isSelected() {
			return box.isSelected();
		}

		@Override
		public void setSelected(boolean selected) {
			box.setSelected(selected);
		}

		@Override
		public void setEnabled(boolean enabled) {
			box.setEnabled(enabled);
		}
	}

	private final class Radio implements InputRadioButton {
		private final JRadioButton radio;

		Radio(JRadioButton radio) {
			this.radio = radio;
		}

		@Override
		public boolean isSelected() {
			return radio.isSelected();
		}

		@Override
		public void setSelected() {
			codeSelectsRadio = true;
			try {
				radio.setSelected(true);
			} finally {
				codeSelectsRadio = false;
			}
		}
	}

	private static final class DivPanel implements DivComponent {
		private final JPanel div;

		DivPanel(JPanel div) {
			this.div = div;
		}

		@Override
		public void setVisible(boolean visible) {
			div.setVisible(visible);
			div.revalidate();
		}
	}

	/** Selections made by the user call the handler; those made by code do not. */
	private final class Drop implements SelectDropDownList, ActionListener {
		private final JComboBox<Object> box;
		private final String id;
		private boolean quiet;

		Drop(JComboBox<Object> box, String id) {
			this.box = box;
			this.id = id;
			box.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!quiet) {
				call(id, new SelectEvent() {
					@Override
					public SelectEvent.EventType getEvent() {
						return SelectEvent.EventType.ON_SELECT;
					}
				});
			}
		}

		@Override
		public void removeAllItems() {
			quiet = true;
			box.removeAllItems();
			quiet = false;
		}

		@Override
		public void addItems(List<?> items) {
			quiet = true;
			for (Object item : items) {
				box.addItem(item);
			}
			quiet = false;
		}

		@Override
		public int getSelectedIndex() {
			return box.getSelectedIndex();
		}

		@Override
		public Object getSelectedItem() {
			return box.getSelectedItem();
		}

		@Override
		public void selectItemAtIndex(int index) {
			quiet = true;
			box.setSelectedIndex(index);
			quiet = false;
		}
	}
}
