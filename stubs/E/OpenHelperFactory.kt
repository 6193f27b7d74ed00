// Stand-in for the database library's open helper factory under its second shortened package;
// the same type as sqlite.OpenHelperFactory.
package E

typealias OpenHelperFactory = sqlite.OpenHelperFactory
