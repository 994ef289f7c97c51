// Example only: the wvauto properties contributor class that the example's contributing plug-in names in its
// NVS contribution. It hands on what the IDE's wizard model holds (hostName, adminName, teams).
package example.foundations;

import com.ibm.eec.fef.core.models.AbstractModel;
import com.ibm.foundations.sdk.core.extensionpoints.IWvautoPropertiesContributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each method takes the wizard model that FoundationsExample.writeAnswerFile populates from
 * wizard.xml and returns one answer-file section, and writeAnswerFile calls them in its fixed
 * section order.
 */
public class ExampleWvautoPropertiesContributor implements IWvautoPropertiesContributor {

	/**
	 * A wizard field missing from the model becomes "" rather than null, so every property still
	 * gets a line in the answer file.
	 */
	private static String value(AbstractModel model, String name) {
		AbstractModel child = model.getChild(name);
		return child == null ? "" : (String) child.getValue();
	}

	public Map<String, String> getWvautoInstallSectionProperties(AbstractModel currentModel) {
		// LinkedHashMap keeps insertion order, so NVS_HOSTNAME is written before NVS_ADMIN.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("NVS_HOSTNAME", value(currentModel, "hostName"));
		properties.put("NVS_ADMIN", value(currentModel, "adminName"));
		return properties;
	}

	public List<String> getClickthroughsSectionProperties(AbstractModel currentModel) {
		// The model is not read, so the list always holds this one entry; copying it into an
		// ArrayList gives the caller a list it can change.
		return new ArrayList<String>(Arrays.asList("license/example-nvs.html"));
	}

	public Map<String, String> getInstallInstructionsSectionProperties(AbstractModel currentModel) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("Instructions", "Open https://" + value(currentModel, "hostName") + "/ after the install.");
		return properties;
	}

	public Map<String, String> getAddonPropertiesSectionProperties(AbstractModel currentModel) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("ExampleNvs.admin", value(currentModel, "adminName"));
		return properties;
	}

	public List<String> getTeamsToCreate(AbstractModel currentModel) {
		// Splits on commas together with any whitespace around them, so "Mail Admins, Help Desk"
		// gives [Mail Admins, Help Desk]; an empty or missing teams field gives a list holding one
		// empty string.
		return new ArrayList<String>(Arrays.asList(value(currentModel, "teams").split("\\s*,\\s*")));
	}
}
