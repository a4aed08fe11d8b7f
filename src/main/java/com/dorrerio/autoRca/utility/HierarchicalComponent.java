/*
 * Looks up a monitor group's hierarchy levels and uses them to rewrite vector patterns and build
 * subject tags. getHierarchialComponentLevel returns a group's '>'-separated level string from a
 * static cache shared by all instances. On a miss it posts a group request built from
 * configuration and caches every group in the reply. getHierarchicalWiseConversionVector pads a
 * vector to that depth with '*' levels, and getSubjectWiseTags pairs each level name with a vector
 * part or a configured override.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.group.GroupDescriptionCtx;
import com.dorrerio.tsdb.dto.group.GroupRequestDTO;
import com.dorrerio.tsdb.dto.group.GroupResponseDTO;
import com.google.gson.Gson;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetch Hierarchical Component hierarchy levels and convert vector according to Hierarchical Component
 *
 */
public class HierarchicalComponent {

    /**
     * Shared by every instance and keyed by group id as a decimal string; one miss fills it with
     * every group the server returns, so later lookups for those groups send no request.
     */
    private static ConcurrentHashMap<String, GroupDescriptionCtx> hierarchicalComponent = new ConcurrentHashMap<>();

    public String getHierarchialComponentLevel(String GroupId, int testRun, String baseUrl, Proxy proxy) {
        String hComp = "";
        try {
            if (hierarchicalComponent.containsKey(GroupId)) {
                hComp = hierarchicalComponent.get(GroupId).getHierarchicalComponent();
            } else {
                String groupcallrequestBody = CreateGroupRequestBody(testRun);
                String url = Constants.groupcallAPI.replace("<IP>", baseUrl);
                Constants.rcaEngineLogger.debug("Grpcall API ==> " + url);
                Constants.rcaEngineLogger.debug("Grpcallrequest body ==>" + groupcallrequestBody);
                String json = OkhttpConnections.sendPostRequest(url, groupcallrequestBody, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
                // hcomLevelParser writes into this same static map and returns it, so the
                // assignment keeps the same object and earlier entries stay.
                hierarchicalComponent = (ConcurrentHashMap<String, GroupDescriptionCtx>) hcomLevelParser(json);
                // If GroupId is not in the reply, get returns null and this line throws; that
                // exception, like a failed request, is swallowed and the empty string is returned.
                hComp = hierarchicalComponent.get(GroupId).getHierarchicalComponent();
            }

        } catch (Exception e) {

        }
        return hComp;

    }

    /**
     * Stores each group under String.valueOf of its mgId, replacing an entry with the same id; on
     * a parse error it prints the trace and returns the map unchanged.
     */
    private Map<String, GroupDescriptionCtx> hcomLevelParser(String json) {
        try {
            Gson gson = new Gson();
            GroupResponseDTO groupResponseDTO = gson.fromJson(json, GroupResponseDTO.class);
            for (GroupDescriptionCtx desc : groupResponseDTO.getGroup()) {
                String groupid = String.valueOf(desc.getMgId());
                hierarchicalComponent.put(groupid, desc);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hierarchicalComponent;
    }

    /**
     * Only the tr field of the configured template is set, so the request is the same for any
     * GroupId and every other field comes from configuration.
     */
    private String CreateGroupRequestBody(int testRun) {
        String reBody = Constants.grouprequestconf;
        Gson gson = new Gson();
        GroupRequestDTO gDto = gson.fromJson(reBody, GroupRequestDTO.class);
        gDto.setTr(testRun);
        return jsonify(gDto);
    }

    private String jsonify(GroupRequestDTO request) {
        Gson gson = new Gson();
        String json = "";
        try {
            json = gson.toJson(request, GroupRequestDTO.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Rewrites a vector so its level count equals the hierarchy depth, filling the gap at the
     * wildcard with '*' levels. Example with hComp 'Tier>Server>Instance>Process' (4 levels) and
     * vector 'T1>.*.>P1': the wildcard step gives 'T1>*>P1', with one level before the star and
     * one after, so two stars are added and the result is 'T1>*>*>P1'. An empty vector or hComp,
     * or any exception, gives the empty string.
     */
    public static String getHierarchicalWiseConversionVector(String hComp, String vector) {
        String actualVector = "";
        String totalvector = "";
        int beforestarlen = 0;
        int afterstartlen = 0;
        
        
        try
        {
          if(vector.equals("") || hComp.equals("")) return totalvector;
           int hcLength = hComp.split(">").length;
        // '.*.' is tested first so a wildcard between levels becomes one '*'; otherwise a plain
        // '.*' is replaced, e.g. 'T1>.*' becomes 'T1>*'.
        if ( vector.contains(".*")&&vector.contains(".*.")) {
            vector = vector.replace(".*.", "*");
        } else {
            vector = vector.replace(".*", "*");
        }

        String[] starParts = vector.split("\\*");
        String afterstarCharcter = "";
        if (starParts.length > 1) {
            afterstarCharcter = starParts[starParts.length - 1];
            beforestarlen = starParts[0].split(">").length;
            
            if(afterstarCharcter.startsWith(">"))
            {
               // Without this, '>P1'.split(">") would count 2 levels after the star instead of 1.
               afterstarCharcter = afterstarCharcter.substring(1);
               
             
            }    
            
            afterstartlen = afterstarCharcter.split(">").length;
        } else {

            beforestarlen = starParts[0].split(">").length;
        }


        // Pad the vector with "*" levels until it matches the hierarchy depth
        if ((beforestarlen + afterstartlen) != hcLength) {

            int addstar = hcLength - (beforestarlen + afterstartlen);
            for (int g = 0; g < addstar; g++) {
                if (g == 0) {
                    // A prefix such as 'T1>' already ends in '>', so only '*' is appended; an
                    // empty prefix also matches, since both sides are -1, and gives '*'.
                    if(starParts[0].lastIndexOf(">")==starParts[0].length()-1)
                    {
                      actualVector = starParts[0]+"*";
                    }
                    else
                     {   actualVector = starParts[0] + ">*";
                    }
                } else {
                    actualVector = actualVector + ">*";
                }
            }

            if (afterstartlen != 0) {
                totalvector = actualVector + ">" + afterstarCharcter;
            } else {
                totalvector = actualVector;
            }
        } else {
            totalvector = vector.replace("*", "");
        }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return totalvector;
    }

    public List<SubjectTags> getSubjectWiseTags(String hComp, String convertedvectorpattern) {
        List<SubjectTags> tagsList = new ArrayList<>();
        try {
            String[] hComps = hComp.split(">");

            String[] convVector = convertedvectorpattern.split(">");
            short mode = 1;
            short allmode = 2;
            // This path runs only with no override config and a thread name not starting with
            // 'GB'; it yields an empty list unless both strings have the same number of levels.
            if (Constants.checkIPRCAVectorconfig.isEmpty() && !Thread.currentThread().getName().startsWith("GB")) {
                if (hComps.length == convVector.length) {

                    for (int i = 0; i < hComps.length; i++) {
                        SubjectTags st = new SubjectTags();
                        st.setKey(hComps[i]);
                        st.setValue(convVector[i]);
                        // Only a value exactly '*' gets mode 2 here, while the other path tests
                        // startsWith("*").
                        if (convVector[i].equals("*")) {
                            st.setMode(allmode);
                        } else {
                            st.setMode(mode);
                        }

                        tagsList.add(st);
                    }
                }
            } else {
                // countHcomp advances once per level, so each level reads the vector part at its
                // own index; when the vector is shorter, that read throws and the level falls back
                // to '*' with mode 2.
                int countHcomp = 0;

                Constants.rcaEngineLogger.debug("setting tags from checkIPRCAVectorconfig as GB incident" + Constants.checkIPRCAVectorconfig.toString());

                for (String hc : hComps) {
                    SubjectTags st = new SubjectTags();
                    st.setKey(hc);

                    if (Constants.checkIPRCAVectorconfig.containsKey(hc)) {
                        // A value starting with "$" refers to another configured key
                        if (Constants.checkIPRCAVectorconfig.get(hc).startsWith("$")) {
                            // Every '$' is removed, so '$Tier' takes the configured value of
                            // 'Tier' with mode 1; if that key is absent, the vector part is used.
                            String tobereplacekey = Constants.checkIPRCAVectorconfig.get(hc).replace("$", "");
                            if (Constants.checkIPRCAVectorconfig.containsKey(tobereplacekey)) {
                                st.setValue(Constants.checkIPRCAVectorconfig.get(tobereplacekey));
                                st.setMode(mode);
                            } else {
                                 try {
                                st.setValue(convVector[countHcomp]);
                                if (convVector[countHcomp].startsWith("*")) {
                                    st.setMode(allmode);
                                } else {
                                    st.setMode(mode);
                                }
                             } catch (Exception e){st.setValue("*");
                                    st.setMode(allmode);
                                }
                            }
                        } else {

                             try {
                            st.setValue(Constants.checkIPRCAVectorconfig.get(hc));
                            st.setMode(mode);
                             } catch(Exception e)
                             {   st.setValue(convVector[countHcomp]);
                                if (convVector[countHcomp].startsWith("*")) {
                                    st.setMode(allmode);
                                } else {
                                    st.setMode(mode);
                                }
                                 
                             }
                        }
                    } else {

                            try {
                            st.setValue(convVector[countHcomp]);
                            if (convVector[countHcomp].startsWith("*")) {
                                st.setMode(allmode);
                            } else {
                                st.setMode(mode);
                            }
                        } catch (Exception e) {
                            st.setValue("*");
                            st.setMode(allmode);
                        }

                    }
                    tagsList.add(st);
                    countHcomp++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tagsList;
    }

}
