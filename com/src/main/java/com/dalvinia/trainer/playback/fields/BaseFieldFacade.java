package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.BaseIdentityTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A base-class specialization of the {@link FieldFacade} interface which supports simplified
 * construction of instances of facades.
 *
 */
public abstract class BaseFieldFacade
	implements FieldFacade
{
	/**
	 * The default {@link FieldFacade} ellipse truncation size.
	 */
	public static final int MAX_DISPLAY_VALUE_LENGTH = 1000;

	/**
	 * The default truncated {@link FieldFacade} ellipse character.
	 */
	protected static final char DISPLAY_TEXT_TRUNCATED_ELLIPSIS = '\u2026';

	/**
	 * A global debug flag for {@link Parser} exceptions.
	 */
	public static final boolean DEBUG_PARSE_EXCEPTIONS = false;

	/**
	 * If no name is passed, this facade is another view of the parent field: it shares the
	 * parent's display name and canonical host.  Otherwise it defines a new field and is its
	 * own canonical host.
	 *
	 * @param parent the parent of this facade.
	 * @param relative_uid a mechanism used to construct the facade's local identity.
	 * See {@link #getAbsoluteIdentity()}.
	 * @param name the string name of this facade, or null to share the parent's.
	 */
	protected BaseFieldFacade(final BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid, final String name)
	{
		// A facade given no name shares the parent's canonical host, so most queries below
		// delegate to that host.
		_parent = parent;
		if (name == null)
		{
			_name = parent.getDisplayName();
			_self_host = parent._self_host;
		}
		else
		{
			_name = name;
			_self_host = this;
		}

		if (relative_uid == null)
			throw new NullPointerException("relative_uid");
		_relative_uid = relative_uid;

		// Ensure we can always get our container at construction time
		try
		{
			// The container is the host's parent cast to CompositeFieldFacade; a leaf parent fails
			// the cast here rather than later.
			this.getContainer();
		}
		catch(ClassCastException e)
		{
			throw new IllegalArgumentException("Created a child directly under a leaf node", e);
		}
	}

	@Override
	public FieldFacade getParent()
	{
		// Parent is taken from the canonical host and mapped to its own host, so views never
		// appear as parents.
		BaseFieldFacade parent_absolute_parent = _self_host._parent;
		if (parent_absolute_parent != null)
			parent_absolute_parent = parent_absolute_parent._self_host;
		return parent_absolute_parent;
	}

	@Override
	public FieldFacade getCanonicalSelf()
	{
		return _self_host;
	}

	@Override
	public CompositeFieldFacade getContainer()
	{
		return (CompositeFieldFacade)_self_host._parent;
	}

	@Override
	public String getDisplayName()
	{
		return _name;
	}

	@Override
	public String getDisplayValue()
	{
		// A facade with no string form gives null here, which is returned as is.
		String value = getStringValue();
		if (value != null && value.length() > MAX_DISPLAY_VALUE_LENGTH)
			value = value.substring(0, MAX_DISPLAY_VALUE_LENGTH -1) + DISPLAY_TEXT_TRUNCATED_ELLIPSIS;
		return value;
	}

	@Override
	public String getStringValue()
	{
		StringFieldFacade string_facade = this.asStringField();
		if (string_facade == null)
			return null;
		return string_facade.getStringValue();
	}

	protected boolean isValueRenderedEncoded()
	{
		return false;
	}

	@Override
	public boolean isValueRenderedDecoded()
	{
		if (_self_host != BaseFieldFacade.this)
			return _self_host.isValueRenderedDecoded();
		return !isValueRenderedEncoded();
	}

	/**
	 * Returns this facade as a {@link BaseBinaryFieldFacade}.  A facade that is not its own
	 * canonical host delegates to its host.
	 *
	 * @return an instance of this facade as a {@link BaseBinaryFieldFacade} or null if this
	 * field does not have a binary identity.
	 */
	public BaseBinaryFieldFacade asBinaryField()
	{
		if (_self_host != BaseFieldFacade.this)
			return _self_host.asBinaryField();
		return convertToBinaryField();
	}

	protected BaseBinaryFieldFacade convertToBinaryField()
	{
		return null;
	}

	/**
	 * Returns this facade as a {@link StringFieldFacade}.  A facade that is not its own
	 * canonical host delegates to its host.
	 *
	 * @return an instance of this facade as a {@link StringFieldFacade} or null if this
	 * field does not have a basic String identity.
	 */
	protected StringFieldFacade asStringField()
	{
		if (_self_host != BaseFieldFacade.this)
			return _self_host.asStringField();
		return convertToStringField();
	}

	protected StringFieldFacade convertToStringField()
	{
		return null;
	}

	protected ParserRegistry getChildParserRegistry()
	{
		ParserRegistry child_registry = null;
		if (_parent instanceof BaseFieldFacade)
			child_registry = _parent.getChildParserRegistry();
		return child_registry;
	}

	/**
	 * Returns this facade as a {@link CompositeFieldFacade}.  A facade that is not its own
	 * canonical host delegates to its host.
	 *
	 * @return an instance of this facade as a {@link CompositeFieldFacade} or null if this
	 * field does not have a basic composite identity.
	 */
	protected CompositeFieldFacade asCompositeField()
	{
		if (_self_host != BaseFieldFacade.this)
			return _self_host.asCompositeField();
		return convertToComposite();
	}

	/**
	 * Tries the binary form, then the string form, skipping either if it is this facade, to avoid
	 * endless recursion.
	 */
	protected CompositeFieldFacade convertToComposite()
	{
		if (this instanceof CompositeFieldFacade)
			return (CompositeFieldFacade)this;

		BaseFieldFacade converted_type = convertToBinaryField();
		if (converted_type != null)
		{
			if (converted_type != this)
			{
				CompositeFieldFacade converted_value = converted_type.convertToComposite();
				if (converted_value != null)
					return converted_value;
			}
		}

		converted_type = convertToStringField();
		if (converted_type != null)
		{
			if (converted_type != this)
			{
				CompositeFieldFacade converted_value = converted_type.convertToComposite();
				if (converted_value != null)
					return converted_value;
			}
		}

		return null;
	}

	@Override
	public boolean respectsParserPreferences()
	{
		return !(BaseFieldFacade.this instanceof CompositeFieldFacade);
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		CompositeFieldFacade composite = this.asCompositeField();
		if (composite == null)
			return null;
		return composite.getChildren();
	}

	protected ParserRegistry getParserRegistry()
	{
		return this.getChildParserRegistry();
	}

	protected void applyReplacements(final DataSourceReplacementContext replacement_context)
	{
		if (_parent == null)
			throw new UnsupportedOperationException();

		_parent.applyReplacements(replacement_context);
	}

	@Override
	public Class<? extends DataSource> getSupportedDataSourceType()
	{
		if (_self_host != BaseFieldFacade.this)
			return _self_host.getSupportedDataSourceType();
		return DataSource.class;
	}

	public static void write(final FieldFacade facade, final PrintWriter writer, final int indentation_level)
	{
		if (indentation_level > 0)
		{
			for (int i = 0; i < indentation_level; ++i)
				writer.print(' ');
			writer.print('\u2514');
		}
		writer.print('(');
		writer.print(facade.getClass().getSimpleName());
		writer.print(')');
		if (facade instanceof CompositeFieldFacade)
		{
			for (FieldFacade child_facade : facade.getChildren())
			{
				writer.println();
				BaseFieldFacade.write(child_facade, writer, indentation_level+1);
			}
		}
		else
		{
			writer.print(' ');
			writer.print(facade.getDisplayValue());
		}
	}

	public static CharSequence toString(final FieldFacade facade)
	{
		StringWriter string_writer = new StringWriter(512);
		PrintWriter writer = new PrintWriter(string_writer);
		BaseFieldFacade.write(facade, writer, 0);
		writer.flush();
		return string_writer.getBuffer();
	}

	public Parser getOriginatingParser()
	{
		Parser parser = null;
		BaseFieldFacade canonical_facade = this;
		// Walks up the real parent chain, not canonical hosts, until some facade has a parser.
		while (canonical_facade != null)
		{
			parser = canonical_facade.getParser();
			if (parser != null)
				break;

			canonical_facade = canonical_facade._parent;
		}
		return parser;
	}

	@Override
	public Parser getParser()
	{
		return _parser;
	}

	protected void setParser(Parser parser)
	{
		_parser = parser;
	}

	@Override
	public String toString()
	{
		return BaseFieldFacade.toString(this).toString();
	}

	public static List<FieldFacade> pathTo(FieldFacade facade)
	{
		if (facade == null)
			return new ArrayList<FieldFacade>();

		List<FieldFacade> ancestors;
		// Uses the real parent for base facades so view facades keep their own place in the path;
		// other facades use getParent.
		if (facade instanceof BaseFieldFacade)
			ancestors = pathTo(((BaseFieldFacade)facade)._parent);
		else
			ancestors = pathTo(facade.getParent());

		ancestors.add(facade);
		return ancestors;
	}

	@Override
	public final String getAbsoluteIdentity()
	{
		final StringBuilder identity = new StringBuilder("");

		List<FieldFacade> chain_of_signatures = pathTo(this);
		for (FieldFacade facade : chain_of_signatures)
		{
			identity.append("/").append(facade.getRelativeIdentity());
		}

		return identity.toString();
	}

	@Override
	public final String getLocalIdentity()
	{
		String absolute_identity = getAbsoluteIdentity();
		// Drops the first path element, the root; e.g. "/r/a/b" gives "/a/b".
		int root_slash_index = absolute_identity.indexOf('/', 1);
		if (root_slash_index >= 0)
			return absolute_identity.substring(root_slash_index);
		return absolute_identity;
	}

	@Override
	public String getRelativeIdentity()
	{
		String identity = _relative_uid.getValue();
		Parser parser = getParser();
		if (parser != null)
			identity += ':' + parser.getIdentity().getValue();
		return identity;
	}

	/**
	 * In order for a FieldFacade to be equivalent with another facade, they must have the
	 * same {@link #getAbsoluteIdentity() absolute} and {@link #getRelativeIdentity() relative}
	 * identities.
	 *
	 * @param expectation
	 * @return True if this facade is equivalent to the expectation parameter
	 */
	@Override
	public final boolean equals(final Object expectation)
	{
		if (expectation == null)
			return false;
		// Requires the exact same class; hashCode uses only the absolute identity, which already
		// includes the relative one.
		if (!expectation.getClass().equals(this.getClass()))
			return false;
		if (!this.getRelativeIdentity().equals(((FieldFacade)expectation).getRelativeIdentity()))
			return false;
		if (!getAbsoluteIdentity().equals(((FieldFacade)expectation).getAbsoluteIdentity()))
			return false;

		return true;
	}

	@Override
	public final int hashCode()
	{
		return getAbsoluteIdentity().hashCode();
	}

	@Override
	public boolean isType(FieldType type)
	{
		return getTypes().contains(type);
	}

	@Override
	public boolean isDescendentOfType(FieldType type)
	{
		FieldFacade facade = this;
		// Checks this facade first, then each ancestor up to the root.
		do
		{
			if (facade.isType(type))
				return true;
		} while ((facade = facade.getParent()) != null);
		return false;
	}

	@Override
	public Collection<FieldType> getTypes()
	{
		FieldData field = getField();
		if (field == null)
			return Collections.emptyList();

		return field.getTypes();
	}

	/**
	 * If with_encoding is true and the transform is not null: when the source is a {@link TransformedDataSource} whose
	 * {@link Transform} equals the requested transform, the non-transformed {@link DataSource} is returned; when the inverse
	 * of the transform is an identity transform, the source is returned; otherwise a {@link TransformedDataSource} applying
	 * the inverse of the transform to the source is returned.  In all other cases the source is returned unchanged.
	 */
	protected static DataSource getSourceWithEncodingRequest(DataSource source, boolean with_encoding, InvertableTransform transform)
	{
		if (with_encoding && transform != null)
		{
			// An encoding already applied by the source is unwrapped rather than stacking its
			// inverse on top.
			if (source instanceof TransformedDataSource)
			{
				TransformedDataSource transformable_source = (TransformedDataSource)source;
				if (transform.equals(transformable_source.getTransformation()))
					return transformable_source.getTransformedSource();
			}
			Transform untransform = transform.invert();
			if (untransform instanceof BaseIdentityTransform)
				return source;
			return new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), source, untransform);
		}
		return source;
	}

	/**
	 * If with_encoding is false and the transform is not null: when the source is an automatically authored
	 * {@link TransformedDataSource} whose {@link Transform} equals the inverse of the requested transform, the
	 * non-transformed {@link DataSource} is returned; otherwise a {@link TransformedDataSource} applying the requested
	 * {@link Transform} to the source is returned.  In all other cases the source is returned unchanged.
	 */
	protected static DataSource toSourceWithEncodingHonored(final DataSource source, final boolean with_encoding, final Transform transform)
	{
		if (!with_encoding && transform != null)
		{
			if (source instanceof TransformedDataSource && transform instanceof InvertableTransform)
			{
				// Only automatically created wrappers are unwrapped, so user-authored transformed
				// sources stay intact.
				if (AutomatedDataSourceAuthor.Automatic == DataSourceAnalyzer.getAuthor(source))
				{
					TransformedDataSource transformed_source = (TransformedDataSource)source;
					InvertableTransform invertable_transform = (InvertableTransform)transform;
					if (transformed_source.getTransformation().equals(invertable_transform.invert()))
						return transformed_source.getTransformedSource();
				}
			}
			return new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), source, transform);
		}
		return source;
	}

	/**
	 * Field traversal identity: This field's parent FieldFacade.
	 */
	protected final BaseFieldFacade _parent;

	/**
	 * Field traversal identity: The canonical facade of this field (this facade, or the host of the parent it views).
	 */
	protected final BaseFieldFacade _self_host;

	/**
	 * This facade's display name.
	 */
	private final String _name;

	/**
	 * Used to construct the relative identity of instances of this class.
	 *
	 * See {@link #getRelativeIdentity()} for more information.
	 */
	private final FieldFacadeRelativeUID _relative_uid;

	/**
	 * The {@link Parser} used to generate this facade.
	 */
	private Parser _parser;
}
