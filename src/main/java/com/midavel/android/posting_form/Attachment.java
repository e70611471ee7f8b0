/*
 * Models one attachment of a posting form, built either from a local file or from a JSON object
 * (disk or initial-data source), and fixes at construction its data URI, identifiers, name, size,
 * type and thumbnail. JSON attachments choose their thumbnail in order: a preview image URL, then
 * an icon URL, then a built-in icon looked up by type in a map that sharedInit loads once from an
 * XML raw resource. sharedInit must therefore run before any JSON attachment that has neither
 * preview nor icon URL is constructed.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View.OnClickListener;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Option;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.facebook.common.util.UriUtil.getUriForResourceId;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Option.some;

public class Attachment {
	/**
	 * Shared by all instances and filled once by sharedInit; it maps a file type string to a
	 * drawable id.
	 */
	private static Map<String, Integer> filetypeIcons = null;

	public static void sharedInit(Context ctx) {
		if (filetypeIcons == null)
			filetypeIcons = loadBuiltinFiletypeIcons(ctx);
	}

	public final Source source;
	public final JSONObject originalJson;
	public final Option<String> id;
	public final Option<String> objectId;
	public final String filename;
	public final long length;
	public final String type;
	public final Option<Uri> dataUri;
	public final Uri thumbnailUri;
	public final ThumbnailType thumbnailType;
	public final boolean isLocalFile;
	Option<OnClickListener> onClickListener = none();

	public static Attachment fromLocalFile(File file, String id) {
		return new Attachment(file, id);
	}

	public static Attachment fromBxDisk(JSONObject json) throws JSONException {
		return new Attachment(Source.BXDISK, json);
	}

	public static Attachment fromInitialData(JSONObject json) throws JSONException {
		return new Attachment(Source.INITIAL_DATA, json);
	}

	public void setOnClickListener(Option<OnClickListener> optionListener) {
		onClickListener = optionListener;
	}

	private Attachment(Source source, JSONObject json) throws JSONException {
		this.source = source;
		originalJson = json;

		// The lowercase "url" key wins when present, otherwise "URL" is read; the value may be a
		// plain string or an object that holds the URL under either key, e.g.
		// {"URL":{"url":"a.png"}} yields "a.png".
		Object rawUrl = originalJson.has("url") ? originalJson.opt("url") : originalJson.opt("URL");
		String fieldRawUrl = "";
		if (rawUrl instanceof JSONObject) {
			// the url field may itself be an object holding the url
			fieldRawUrl = ((JSONObject) rawUrl).optString("url", ((JSONObject) rawUrl).optString("URL"));
		} else if (rawUrl instanceof String) {
			fieldRawUrl = (String) rawUrl;
		}
		// Anything other than a string or an object leaves fieldRawUrl empty, so the attachment
		// gets no data URI.
		dataUri = fieldRawUrl.isEmpty()
			? none()
			: some(Uri.parse(UrlRecognizer.getFinalURL(fieldRawUrl)));

		id = option(originalJson.optString("id", null))
			.orElse(option(originalJson.optString("ID", null)));
		objectId = option(originalJson.optString("objectId", null));
		// The name comes from "name", else from "NAME"; one of the two has to be present for get()
		// to return a value.
		filename = option(originalJson.optString("name", null)).orElse(option(originalJson.optString("NAME", null))).get();
		// JSON attachments do not carry a size here, so -1 marks it as unknown, unlike local
		// files.
		length = -1;
		type = originalJson.optString("type");
		isLocalFile = false;

		String previewImageUrl = originalJson.optString("previewImageUrl");
		Uri uri;
		if (!previewImageUrl.isEmpty()) {
			thumbnailType = ThumbnailType.PREVIEW;
			uri = Uri.parse(UrlRecognizer.getFinalURL(previewImageUrl));
		} else {
			thumbnailType = ThumbnailType.ICON;
			String iconUrl = originalJson.optString("iconUrl", originalJson.optString("IMAGE"));
			if (iconUrl.isEmpty()) {
				// getString throws JSONException when "type" is absent, which aborts the whole
				// constructor; an unlisted type falls back to the unknown-filetype icon.
				String type = originalJson.getString("type");
				int resId = filetypeIcons.containsKey(type) ? filetypeIcons.get(type) : R.drawable.filetype_icon_unknown;
				uri = getUriForResourceId(resId);
			} else {
				uri = Uri.parse(UrlRecognizer.getFinalURL(iconUrl));
			}
		}
		// If uri is null, the unknown-filetype icon is used instead.
		thumbnailUri = option(uri).getOrElse(getUriForResourceId(R.drawable.filetype_icon_unknown));
	}

	private Attachment(File file, String fid) {
		final Uri uri = Uri.fromFile(file);
		source = Source.USER;
		dataUri = some(uri);
		id = some(fid);
		objectId = none();
		filename = file.getName();
		length = file.length();
		// The type is the bare extension, e.g. "report.pdf" gives "pdf", and "notes" without an
		// extension gives an empty string.
		type = FilenameUtils.getExtension(filename);
		isLocalFile = true;
		// A local file is its own thumbnail, so it is always shown as a preview and never as an
		// icon.
		thumbnailUri = uri;
		thumbnailType = ThumbnailType.PREVIEW;
		originalJson = null;
	}

	/**
	 * Walks the child nodes of the parsed raw XML, skips text and comment nodes, and maps each
	 * element's name attribute to the drawable id named by its icon attribute.
	 */
	private static Map<String, Integer> loadBuiltinFiletypeIcons(Context ctx) {
		final Map<String, Integer> result = new HashMap<>();
		final Resources r = ctx.getResources();
		NodeList ns = Utils.readXmlDocument(r.openRawResource(R.raw.file_type_icons)).get().getChildNodes();
		for (int i = 0; i < ns.getLength(); ++i) {
			final Node node = ns.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// With a null type argument, the attribute text has to identify the resource type
			// itself; a name that does not resolve maps to 0.
			int icon = r.getIdentifier(
				node.getAttributes().getNamedItem("icon").getTextContent(),
				null,
				ctx.getPackageName()
			);
			result.put(node.getAttributes().getNamedItem("name").getTextContent(), icon);
		}
		return result;
	}

	public enum ThumbnailType {
		ICON, PREVIEW
	}

	public enum Source {
		INITIAL_DATA,
		USER,
		BXDISK
	}
}
