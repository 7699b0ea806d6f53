/*
 * Maps form element type keys to the field factories that inflate their views and create their
 * field states. The constructor registers the built-in factories in a fixed order, and every
 * lookup method reads the same map, so each elementType passed in must be a registered key.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class DynAppFormFieldProvider implements FormFieldFactory {
	/**
	 * One entry is stored under several keys when its factory reports more than one.
	 */
	private HashMap<String, FieldEntry> factories = new HashMap<>();
	
	private int nextIndex = 0;
	
	private static class FieldEntry {
		private int index;
		private FieldFactory factory;
		
		FieldEntry(int index, FieldFactory factory) {
			this.index = index;
			this.factory = factory;
		}
	}
	
	public DynAppFormFieldProvider() {
		register(new TextField.TextFieldFactory());
		register(new SpaceField.SpaceFieldFactory());
		register(new ButtonField.ButtonFieldFactory());
		register(new ImageField.ImageFieldFactory());
		register(new InputTextField.InputTextFieldFactory());
		register(new InputAudio.AudioFieldFactory());
		register(new InputDropdown.DropdownFactory());
		register(new ItemField.ItemFieldFactory());
		register(new InputRadioButton.RadioFactory());
		register(new InputCheckbox.CheckboxFieldFactory());
		register(new InputSlider.InputSliderFactory());
		register(new InputTime.InputTimeFactory());
		register(new InputTextArea.InputTextAreaFactory());
		register(new InputImage.ImageFactory());
		register(new InputSignature.InputSignatureFactory());
		register(new InputVideo.InputVideoFactory());
	}
	
	/**
	 * All keys of one factory share one entry and so one type id; ids follow registration order,
	 * so TextField gets 0, ButtonField 2 and InputVideo 15, and a subclass registering more
	 * continues at 16. A repeated key maps to the later factory.
	 */
	protected void register(FieldFactory factory) {
		Set<String> keys = factory.getKeys();
		FieldEntry entry = new FieldEntry(nextIndex, factory);
		for(String key: keys) {
			factories.put(key, entry);
		}
		
		++nextIndex;
	}
	
	@Override
	public View inflateView(String elementType, ViewGroup parent, LayoutInflater inflater) {
		return factories.get(elementType).factory.createView(parent, inflater);
	}

	@Override
	public int getFieldTypeId(String elementType) {
		// Used as the view type id, so keys of the same factory share it.
		return factories.get(elementType).index;
	}

	@Override
	public FieldState createFieldState(String elementType, Context context, JSONObject fieldData, ContentNode viewNode, FormContext formContext) {
		return factories.get(elementType).factory.createField(context, fieldData, viewNode, formContext);
	}
}
