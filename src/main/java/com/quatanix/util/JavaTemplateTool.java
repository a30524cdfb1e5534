/*
 * Command-line tool that needs exactly four arguments, else prints usage and exits with status 1.
 * It loads the template file, passes the marker "#" + type template + "#" (T gives #T#) and the
 * type name to expandTemplate, then writes the model to the output file.
 */
package com.quatanix.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class JavaTemplateTool {
public static void main(String args[]) throws Throwable
{
    if (args.length != 4) {
        System.err.println("Usage: JavaTemplateTool <java template file> <type template> <type name> <output file name>");
        System.exit(1);
    }

    System.out.println(args[0] + " ==> " + args[3]);
    
    TemplateWebPage model = new TemplateWebPage();
    model.loadTemplate(args[0]);
    model.expandTemplate("#" + args[1] + "#", args[2]);

    OutputStreamWriter file = new FileWriter(args[3]);
    model.sendTo(new PrintWriter(new BufferedWriter(file)));
    file.close();
    System.out.println("Done!");
}
};
