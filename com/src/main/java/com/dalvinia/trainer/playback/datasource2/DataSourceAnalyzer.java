package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DataSourceAnalyzer {
	public DataSourceAnalyzer() {
		
	}
	
	/**
	 * Collects every source of the given type reachable from the tree, including the root itself.
	 */
	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(
			DataSource root, Class<T> type) {

		HashSet<T> found = new HashSet<T>();
		findReferencedDataSourcesOfType(root, type, found);
		return found;
	}

	public static <T extends DataSource> HashSet<T> findReferencedDataSourcesOfType(
			Collection<? extends DataSource> collection, Class<T> type) {

		HashSet<T> found = new HashSet<T>();
		for(DataSource ds : collection) {
			findReferencedDataSourcesOfType(ds, type, found);
		}
		return found;
	}

	/**
	 * Returns true if anything new was added. When a matching source is already in the collection,
	 * its subtree is skipped, so shared subtrees are walked once and cycles through a matching
	 * source end; cycles through non-matching compounds are not cut.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <Implementation extends IDataSourceAssembler, T extends DataSource<Implementation>> boolean findReferencedDataSourcesOfType(
			DataSource<Implementation> ds, Class<T> type, Collection<? super T> into) {
		
		boolean result = false;
		if(type.isInstance(ds)) {
			result = into.add(type.cast(ds));
			if(!result) return false; /* already seen it */
		}
			
		if(ds instanceof CompoundDataSource) {
			CompoundDataSource compo = (CompoundDataSource)ds;
			for(Object d2_ : compo.getReferences()) {
				DataSource d2 = (DataSource)d2_;
				result |= findReferencedDataSourcesOfType(d2, type, into);
			}
		}
		
		return result;
	}
	
	/**
	 * Scans identity fields and each transaction's request source, filters, extractors, validators
	 * and post-processors.
	 */
	public static <T extends DataSource> Set<T> findReferencedDataSourcesOfType(HTTPTestCase httptc, Class<T> type) {
		HashSet<T> found = new HashSet<T>();
		findReferencedDataSourcesOfType(httptc, type, found);
		return found;
	}
	
	public static <T extends DataSource> boolean findReferencedDataSourcesOfType(
			HTTPTestCase httptc, Class<T> type, Collection<? super T> into) {
		
		boolean result = false;

		// Null identities are skipped, and every identity field is checked on the rest.
		for(Identity i : httptc.getIdentities().values()) {
			if(i == null) continue;
			for(IdentityField f : IdentityField.values()) {
				result |= findReferencedDataSourcesOfType(f.getSource(i), type, into);
			}
		}
		
		/* Walk the transactions of the testcase from the beginning */
		TransactionIterator itr = new TransactionIterator(httptc);
		itr.seekToBeginningOfTestcase();
		while(itr.next()) {
			HttpTransaction txn = itr.getTransaction();
			result |= findReferencedDataSourcesOfType(txn.getRequestDataSource(), type, into);
			
			//Filters are only included when virtual users don't run with datasources.
			if (!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
				result |= findReferencedDataSourcesOfType(txn.getFilters(), type, into);
			
			result |= findReferencedDataSourcesOfType(txn.getExtractors(), type, into);
			result |= findReferencedDataSourcesOfType(txn.getValidators(), type, into);
			result |= findReferencedDataSourcesOfType(txn.getPostProcessors(), type, into);
		}
		
		return result;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T extends DataSource> boolean findReferencedDataSourcesOfType(ActorList<?> list, Class<T> type, Collection<? super T> into) {
		boolean result = false;
		
		// Null actors are skipped; each actor's dependencies are searched as independent roots.
		for(int i = 0; i < list.size(); i++) {
			Actor a = list.get(i);
			if(a == null) continue;
			for(DataSource ds : a.getDependencies()) {
				result |= findReferencedDataSourcesOfType(ds, type, into);
			}
		}
		
		return result;
	}
	
	/**
	 * This clever little iterator allows you to loop over the datasource tree
	 * with a very neat and readable enhanced for loop. The iteration order is
	 * not well-defined.
	 */
	public static Iterable<DataSource> dataSourceIterator(final DataSource ds) {
		return new Iterable<DataSource>() {
			public Iterator<DataSource> iterator() {
				final ArrayList<DataSource> sources = new ArrayList<DataSource>();
				if(ds != null) sources.add(ds);
				
				return new Iterator<DataSource>() {
					public boolean hasNext() {
						return !sources.isEmpty();
					}
		
					@SuppressWarnings({ "unchecked", "rawtypes" })
					public DataSource next() {
						// Children are pushed when their parent is returned, so they appear only
						// after next() hands back the parent.
						DataSource ds2 = sources.remove(sources.size() - 1);
						if(ds2 instanceof CompoundDataSource) {
							CompoundDataSource cds = (CompoundDataSource)ds2;
							sources.addAll(cds.getReferences());
						}
						return ds2;
					}
		
					public void remove() {
						throw new UnsupportedOperationException("Tried to remove an element, but this is an immutable data structure.");
					}
				};
			}
		};
	}

	public static Set<String> findReferencedUserVariables(DataSource ds) {
		HashSet<String> var = new HashSet<String>();
		findReferencedUserVariables(ds, var);
		return var;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables(DataSource<Implementation> ds, Set<String> var) {
		boolean result = false;
		
		if(ds instanceof UserStateSource) {
			UserStateSource uss = (UserStateSource)ds;
			result = var.add(uss.getVariableName());
		}  else if(ds instanceof CompoundDataSource) {
			CompoundDataSource cds = (CompoundDataSource)ds;
			result = findReferencedUserVariables(cds.getReferences(), var);
		} 
		
		return result;
	}

	public static <Implementation extends IDataSourceAssembler> Set<String> findReferencedUserVariables(Collection<? extends DataSource<Implementation>> collection) {
		HashSet<String> var = new HashSet<String>();
		findReferencedUserVariables(collection, var);
		return var;
	}
	
	public static <Implementation extends IDataSourceAssembler> boolean findReferencedUserVariables(Collection<? extends DataSource<Implementation>> collection, Set<String> var) {
		boolean result = false;
		
		for(DataSource ds : collection) {
			result |= findReferencedUserVariables(ds, var);
		}
		
		return result;
	}
	
	/**
	 * True when "to" is reachable from "from" by identity, including from == to; loops forever on
	 * a cyclic tree.
	 */
	public static <Implementation extends IDataSourceAssembler> boolean doesSourceDependOn(DataSource<Implementation> from, DataSource<Implementation> to) {
		if(from == to) return true;
		
		if(from instanceof CompoundDataSource) {
			CompoundDataSource<Implementation> cds = (CompoundDataSource<Implementation>)from;
			for(DataSource<Implementation> ds : cds.getReferences()) 
				if(doesSourceDependOn(ds, to)) return true;
		} 
		
		return false;
	}
	
	/**
	 * Returns the author of a source.
	 * @return null if source offers no metadata, or the author.
	 */
	public static DataSourceAuthor getAuthor(DataSource source) {
		DataSourceMetaData metadata = source.getMetaData();
		if(metadata == null) return null;
		return metadata.getAuthor();
	}
	
	/**
	 * Gets the owner of the source if present. 
	 * @param source The source to query.
	 * @return The owner's name or null if nothing is present.
	 */
	public static String getOwner(DataSource source) {
		DataSourceMetaData metadata = source.getMetaData();
		if(metadata == null) return null;
		return metadata.getOwner();
	}
	
	/**
	 * Finds the derived author of a source. Returns the source's own author if it
	 * is set and not automatic, otherwise the author shared by all referenced
	 * sources, or null if it cannot be determined.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <Implementation extends IDataSourceAssembler> DataSourceAuthor getDerivedAuthor(DataSource<Implementation> source) {
		DataSourceAuthor basis = getAuthor(source);
		if(basis != null && !AutomatedDataSourceAuthor.Automatic.equals(basis)) {
			return basis;
		}
		
		/* Pull the common authorship if possible if not set */
		if(source instanceof CompoundDataSource) {
			CompoundDataSource<Implementation> cds = (CompoundDataSource<Implementation>)source;
			DataSourceAuthor common = null;
			for(DataSource<Implementation> r : cds.getReferences()) {
				DataSourceAuthor child = getDerivedAuthor(r);
				if(child == null) {
					return null;
				} else if(common == null) {
					common = child;
				} else if(!common.equals(child)) {
					return null;
				}
			}
			return common;
		}
		
		/* No explicit author and no references to derive one from */
		return null;
	}
	
	/**
	 * Returns the original author of a source. Will derive the author if
	 * it is automatically understood or not set. Null indicates the author
	 * could not be automatically determined.
	 */
	public static DataSourceAuthor getInitialAuthor(DataSource source) {
		// Falls back to the raw author, which may be Automatic, when nothing can be derived.
		DataSourceAuthor author = getDerivedAuthor(source);
		if(author == null) return getAuthor(source);
		else return author;
	}
	
	/**
	 * Determines true if the entire constructed tree has anything
	 * that counts as pro editing.
	 */
	@Deprecated
	public static boolean isProAuthored(DataSource source) {
		// Stops at the first pro-authored node in the tree.
		for(DataSource ds : dataSourceIterator(source)) {
			if(isSpecificallyProAuthored(ds)) return true;
		}
		
		return false;
	}
	
	/**
	 * Determines true if the entire constructed tree has anything
	 * for the specified author.
	 * @param author May be a Class specifying a DataSourceAuthor type or an instance of a DataSourceAuthor
	 */
	public static boolean isAuthoredBy(DataSource source, Object author) {
		for(DataSource ds : dataSourceIterator(source)) {
			if(isSpecificallyAuthoredBy(ds, author)) return true;
		}
		
		return false;
	}
	
	/**
	 * Determines whether or not this datasource really is a pro-editable datasource.
	 * A ScriptedSource always counts; compound sources and constants never do;
	 * otherwise the initial author of the untransformed source must be human.
	 *     
	 * @return true if this datasource is correspondent with being a pro-edited data source
	 */
	@Deprecated
	public static boolean isSpecificallyProAuthored(DataSource source) {
		if(source == null) return false;
		
		if(source instanceof ScriptedSource) return true;
		
		/* Technically these can hide other datasources */
		if(source instanceof CompoundDataSource) return false;
		
		/* Pull off modifiers */
		while(source instanceof TransformedDataSource) {
			TransformedDataSource tds = (TransformedDataSource)source;
			source = tds.getTransformedSource();
		}
		
		/* Constants do not count as pro authored */
		if(source instanceof ConstantDataSource) return false;

		return getInitialAuthor(source) instanceof HumanDataSourceAuthor;
	}
	
	/**
	 * Determines whether or not this datasource really is from the specified author.
	 * @param author May be a Class specifying a DataSourceAuthor type or an instance of a DataSourceAuthor
	 * @return true if the given datasource is written by the given author.
	 */
	public static boolean isSpecificallyAuthoredBy(DataSource source, Object author) {
		if(source == null) return false;
		
		// The non-short-circuit OR evaluates both tests; either an author instance or a
		// DataSourceAuthor subclass is accepted.
		if(!(author instanceof DataSourceAuthor
				| (author instanceof Class && DataSourceAuthor.class.isAssignableFrom((Class)author)))) {
			throw new IllegalArgumentException("Argument does not specify a datasource author.");
		}
		
		DataSourceAuthor source_author = getInitialAuthor(source);
		
		// An author instance matches by identity only, not equals; a Class matches any author of
		// that type.
		if(author == source_author) {
			return true;
		} else if (author instanceof Class && ((Class)author).isInstance(source_author)) {
			return true;
		}
		return false;
	}
}
